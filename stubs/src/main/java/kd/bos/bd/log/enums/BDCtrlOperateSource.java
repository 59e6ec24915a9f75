// Stand-in for the kd.bos platform: where a base data control operation comes from.
package kd.bos.bd.log.enums;

public enum BDCtrlOperateSource {
    INTERFACE_OP
}
