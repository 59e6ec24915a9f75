package kd.bd.master.helper;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 地址页签操作
 */
public class AddressHelper {

    /**
     * 执行地址工具栏操作
     *
     * @param operationKey 操作标识
     * @param plugin       发起操作的插件
     * @param model        数据模型
     * @param view         视图
     * @param entityNumber 实体编码
     */
    public static void addressOperate(String operationKey, AbstractFormPlugin plugin, IDataModel model, IFormView view,
            String entityNumber) {
        throw new UnsupportedOperationException();
    }
}
