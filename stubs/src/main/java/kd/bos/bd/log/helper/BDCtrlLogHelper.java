// Stand-in for the kd.bos platform: base data control log settings (the source of the next logged operation).
package kd.bos.bd.log.helper;

import kd.bos.bd.log.enums.BDCtrlOperateSource;

public class BDCtrlLogHelper {

    private static final ThreadLocal<BDCtrlOperateSource> SOURCE = new ThreadLocal<>();

    public static void setLogSourceType(BDCtrlOperateSource source) {
        SOURCE.set(source);
    }
}
