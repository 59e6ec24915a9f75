/*
 * Sets which fields are editable on customer and supplier forms after data binding. Both paths
 * lock the internal-company fields on saved records and on individual partners. The supplier path
 * also locks `issuppcolla` once saved. `isInternalAccSource` checks whether an organization
 * belongs to the accounting view, whose code is `10`.
 */
package kd.bd.master.helper;

import kd.bd.master.enums.PartnerType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 客户、供应商业务信息处理
 */
public class BizInfoHelper {

    /** 核算组织视图编码 */
    public static final String ACCOUNTING_VIEW = "10";

    /**
     * afterBindData数据绑定结束后，处理客户业务信息
     */
    public void doCustomerAfterBindData(IFormView view, IDataModel model) {
        setInternalCompanyEnable(view, model);
    }

    /**
     * afterBindData数据绑定结束后，处理供应商业务信息
     */
    public void doSupplierAfterBindData(IFormView view, IDataModel model) {
        setInternalCompanyEnable(view, model);
        if (isSaved(model)) {
            // The supplier collaboration flag can be set only while the supplier is new.
            view.setEnable(Boolean.FALSE, "issuppcolla");
        }
    }

    /**
     * 组织是否为内部往来来源：属于核算组织视图
     */
    public static boolean isInternalAccSource(Long orgId) {
        // A null id returns false without querying.
        return orgId != null && QueryServiceHelper.exists("bos_org_structure", new QFilter[]{
            new QFilter("org", "=", orgId), new QFilter("view.number", "=", ACCOUNTING_VIEW)});
    }

    /**
     * 内部往来字段只在新增的非个人数据上可改，内部往来单位还须勾选内部往来
     */
    private static void setInternalCompanyEnable(IFormView view, IDataModel model) {
        // `type` is compared as text, so a null type reads as "null" and does not count as an
        // individual.
        boolean enable = !isSaved(model)
                && !PartnerType.PERSON.getValue().equals(String.valueOf(model.getValue("type")));
        view.setEnable(enable, "chkisinternalcompany");
        // The internal-company value is editable only while the checkbox is editable and ticked.
        view.setEnable(enable && Boolean.TRUE.equals(model.getValue("chkisinternalcompany")), "internal_company");
    }

    private static boolean isSaved(IDataModel model) {
        // A primary key of `0L` marks unsaved data; any other value counts as saved.
        return !Long.valueOf(0L).equals(model.getDataEntity().getPkValue());
    }
}
