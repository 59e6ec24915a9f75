package kd.bd.master.consts;

/**
 * 供应商状态常量
 */
public class SupplierStatusConst {

    /** 供应商状态“正常”的主键 */
    public static final Long SUPPLIERSTATUS_NORMAL = 1L;
}
