package kd.bd.master.consts;

/**
 * 客户状态常量
 */
public class CustomerStatusConst {

    /** 客户状态“正常”的主键 */
    public static final Long CUSTOMERSTATUS_NORMAL = 1L;
}
