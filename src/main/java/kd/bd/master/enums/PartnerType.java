package kd.bd.master.enums;

/**
 * 伙伴类型
 */
public enum PartnerType {

    /** 个人 */
    PERSON;

    /**
     * 类型字段 type 的取值
     */
    public String getValue() {
        throw new UnsupportedOperationException();
    }
}
