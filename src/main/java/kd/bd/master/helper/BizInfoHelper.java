package kd.bd.master.helper;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * 客户、供应商业务信息处理
 */
public class BizInfoHelper {

    /**
     * afterBindData数据绑定结束后，处理客户业务信息
     */
    public void doCustomerAfterBindData(IFormView view, IDataModel model) {
        throw new UnsupportedOperationException();
    }

    /**
     * afterBindData数据绑定结束后，处理供应商业务信息
     */
    public void doSupplierAfterBindData(IFormView view, IDataModel model) {
        throw new UnsupportedOperationException();
    }

    /**
     * 组织是否为内部往来来源
     */
    public static boolean isInternalAccSource(Long orgId) {
        throw new UnsupportedOperationException();
    }
}
