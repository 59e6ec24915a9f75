/*
 * Helpers for master-data forms: existence and permission checks, working out the current
 * organization, linking a customer and a supplier to each other, and writing an operation log row.
 * getUseOrg supplies the organization for the permission check. checkMasterDataExit guards the
 * linking, which saves both records and then refreshes the form. checkGroupNew compares the form's
 * classification rows with the stored rows through GroupStandardHelper.pairs.
 */
package kd.bd.master.helper;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 主数据
 */
public class MasterDataHelper {

    /** 修改权限项 */
    private static final String PERM_MODIFY = "4715a0df000000ac";

    /**
     * 数据是否已存在
     */
    public static boolean checkMasterDataExit(IDataModel model, String entityType) {
        Object pk = model.getDataEntity().getPkValue();
        // The lookup is by the model's primary key, so a key with no stored row gives false.
        return QueryServiceHelper.exists(entityType, new QFilter[]{new QFilter("id", "=", pk)});
    }

    /**
     * 分类是否可维护（当前用户在使用组织有修改权限），可维护时返回 null，否则返回提示
     */
    public static String checkGroupEnable(IDataModel model, IFormView view, String entityType) {
        // The value from getUseOrg is cast to Long; when neither organization is set it is 0L, and
        // that value goes into the check.
        int perm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "DIM_ORG",
                (Long) getUseOrg(view), view.getFormShowParameter().getAppId(), entityType, PERM_MODIFY);
        // A result of 0 means no permission and returns the message; any other result returns
        // null.
        return perm == 0 ? ResManager.loadKDString("无修改权限，不能维护分类标准。", "MasterDataHelper_0",
                "bd-master-formplugin") : null;
    }

    /**
     * 分类标准是否需要保存：界面分录与已保存的分录不同
     */
    public boolean checkGroupNew(DynamicObject dataEntity, String entityType, IFormView view) {
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(), entityType);
        // The pair lists are compared as ordered lists, so reordered rows also count as a change.
        return !GroupStandardHelper.pairs(dataEntity).equals(GroupStandardHelper.pairs(stored));
    }

    /**
     * 当前使用组织：使用组织，未设置时取创建组织，都没有时为 0
     */
    public static Object getUseOrg(IFormView view) {
        DynamicObject org = (DynamicObject) view.getModel().getValue("useorg");
        // createorg is used only when useorg is empty, e.g. no useorg and createorg 100 gives the
        // key of organization 100.
        org = org == null ? (DynamicObject) view.getModel().getValue("createorg") : org;
        return org == null ? 0L : org.getPkValue();
    }

    /**
     * 关联生成客户或供应商：当前数据与选中的数据互相关联（客户的 supplier、供应商的 customer）并保存
     */
    public static void linkGenerateCustomerOrSupplier(Long pickedId, String pickedEntity, IFormView view,
            IDataModel model) {
        // The current form holds the other type: picking a supplier means the form holds a
        // customer, and the reverse.
        boolean pickedSupplier = "bd_supplier".equals(pickedEntity);
        String ownEntity = pickedSupplier ? "bd_customer" : "bd_supplier";
        if (!checkMasterDataExit(model, ownEntity)) {
            view.showTipNotification(ResManager.loadKDString("请先保存数据。", "MasterDataHelper_1",
                    "bd-master-formplugin"));
            return;
        }
        Object pk = model.getDataEntity().getPkValue();
        String linkField = pickedSupplier ? "supplier" : "customer";
        // The picked record gets the current key in its opposite field and is saved first. The
        // current record is then reloaded and saved with the picked id, so each record points at
        // the other.
        DynamicObject picked = BusinessDataServiceHelper.loadSingle(pickedId, pickedEntity);
        picked.set(pickedSupplier ? "customer" : "supplier", pk);
        SaveServiceHelper.save(new DynamicObject[]{picked});
        DynamicObject own = BusinessDataServiceHelper.loadSingle(pk, ownEntity);
        own.set(linkField, pickedId);
        SaveServiceHelper.save(new DynamicObject[]{own});
        // The form's own data is also set, so the field shows the link without a reload.
        model.getDataEntity().set(linkField, pickedId);
        view.updateView(linkField);
    }

    /**
     * 记录操作日志
     */
    public static void saveOperLog(String entityNumber, String opName, String opDesc) {
        // The user and the time are taken from the current request when the method is called.
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bos_operationlog");
        log.set("bizobj", entityNumber);
        log.set("opname", opName);
        log.set("opdesc", opDesc);
        log.set("user", RequestContext.get().getCurrUserId());
        log.set("optime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
