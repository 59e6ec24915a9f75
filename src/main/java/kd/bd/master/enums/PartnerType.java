/*
 * Maps partner types to the code stored in the `type` field; `BizInfoHelper` compares `PERSON`
 * with it to lock internal-company fields for individuals.
 */
package kd.bd.master.enums;

/**
 * 伙伴类型
 */
public enum PartnerType {

    /** 个人 */
    PERSON("2");

    private final String value;

    PartnerType(String value) {
        this.value = value;
    }

    /**
     * 类型字段 type 的取值
     */
    public String getValue() {
        return value;
    }
}
