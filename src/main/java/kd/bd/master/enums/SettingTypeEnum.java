/*
 * Gives the stored setting-type codes of customer material; `CustomerMaterialHelper` uses `B` to
 * match by customer group instead of by customer.
 */
package kd.bd.master.enums;

/**
 * 客户物料设置类型
 */
public enum SettingTypeEnum {

    /** 客户 */
    CUSTOMER("A"),
    /** 客户分组 */
    CUSTOMERGROUP("B");

    private final String code;

    SettingTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
