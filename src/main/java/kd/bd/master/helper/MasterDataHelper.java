package kd.bd.master.helper;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 主数据
 */
public class MasterDataHelper {

    /**
     * 数据是否已存在
     */
    public static boolean checkMasterDataExit(IDataModel model, String entityType) {
        throw new UnsupportedOperationException();
    }

    /**
     * 分类是否可维护，可维护时返回 null，否则返回提示
     */
    public static String checkGroupEnable(IDataModel model, IFormView view, String entityType) {
        throw new UnsupportedOperationException();
    }

    /**
     * 分类标准是否需要保存
     */
    public boolean checkGroupNew(DynamicObject dataEntity, String entityType, IFormView view) {
        throw new UnsupportedOperationException();
    }

    /**
     * 当前使用组织
     */
    public static Object getUseOrg(IFormView view) {
        throw new UnsupportedOperationException();
    }

    /**
     * 关联生成客户或供应商
     */
    public static void linkGenerateCustomerOrSupplier(Long pickedId, String pickedEntity, IFormView view,
            IDataModel model) {
        throw new UnsupportedOperationException();
    }

    /**
     * 记录操作日志
     */
    public static void saveOperLog(String entityNumber, String opName, String opDesc) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bos_operationlog");
        log.set("bizobj", entityNumber);
        log.set("opname", opName);
        log.set("opdesc", opDesc);
        log.set("user", RequestContext.get().getCurrUserId());
        log.set("optime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
