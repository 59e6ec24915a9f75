/*
 * Carries the bill id, creating organization, setting type, and the entry, customer and
 * customer-group collections used by the customer-material default selection query. Every value is
 * set once in the constructor and only read through getters.
 */
package kd.bd.master.vo;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 客户物料默认勾选的查询参数
 */
public class CustomerMaterialParam {

    private final Long billId;
    private final Long createOrgId;
    private final String settingType;
    /**
     * The collections are stored as given, not copied, so later changes by the caller show through
     * the getters.
     */
    private final DynamicObjectCollection entries;
    private final DynamicObjectCollection customers;
    private final DynamicObjectCollection customerGroups;

    public CustomerMaterialParam(Long billId, Long createOrgId, String settingType, DynamicObjectCollection entries,
            DynamicObjectCollection customers, DynamicObjectCollection customerGroups) {
        this.billId = billId;
        this.createOrgId = createOrgId;
        this.settingType = settingType;
        this.entries = entries;
        this.customers = customers;
        this.customerGroups = customerGroups;
    }

    public Long getBillId() {
        return billId;
    }

    public Long getCreateOrgId() {
        return createOrgId;
    }

    public String getSettingType() {
        return settingType;
    }

    public DynamicObjectCollection getEntries() {
        return entries;
    }

    public DynamicObjectCollection getCustomers() {
        return customers;
    }

    public DynamicObjectCollection getCustomerGroups() {
        return customerGroups;
    }
}
