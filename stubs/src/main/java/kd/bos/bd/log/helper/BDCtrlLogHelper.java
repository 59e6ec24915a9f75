// Stand-in for the kd.bos platform: base data control log settings.
package kd.bos.bd.log.helper;

import kd.bos.bd.log.enums.BDCtrlOperateSource;

public class BDCtrlLogHelper {

    public static void setLogSourceType(BDCtrlOperateSource source) { throw new UnsupportedOperationException(); }
}
