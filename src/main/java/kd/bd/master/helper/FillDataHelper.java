/*
 * Points the bizpartner field at a business partner with the same name after a name field changes.
 * It keeps a partner that was chosen by hand. It is one static method, called with the changed
 * field's name and its previous value.
 */
package kd.bd.master.helper;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 按名称填充数据
 */
public class FillDataHelper {

    /**
     * 名称变化后填充相关字段：业务伙伴取同名的业务伙伴，手工选的（与原名称不同名的）业务伙伴保留
     */
    public static void input(IFormView view, IDataModel model, String propertyName, Object oldValue) {
        DynamicObject partner = (DynamicObject) model.getValue("bizpartner");
        // A partner whose name differs from the old value counts as picked by hand and is kept. A
        // null partner, or one whose name still matches the old value, is replaced.
        if (partner != null && !Objects.equals(partner.getString("name"), oldValue)) {
            return;
        }
        DynamicObject sameName = QueryServiceHelper.queryOne("bd_bizpartner", "id",
                new QFilter[]{new QFilter("name", "=", model.getValue(propertyName))});
        // When no partner has the new name, the field is cleared.
        model.setValue("bizpartner", sameName == null ? null : sameName.get("id"));
    }
}
