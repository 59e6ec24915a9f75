package kd.bd.master.helper;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * 按名称填充数据
 */
public class FillDataHelper {

    /**
     * 名称变化后填充相关字段
     */
    public static void input(IFormView view, IDataModel model, String propertyName, Object oldValue) {
        throw new UnsupportedOperationException();
    }
}
