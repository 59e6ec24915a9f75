/*
 * Replaces the default batch fill of an entry's auxiliary property with a copy that reaches only
 * the later rows having the same material.
 */
package kd.bd.master.helper;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeBatchFillEntryArgs;
import kd.bos.form.IFormView;

/**
 * 物料辅助属性
 */
public class MaterialAuxptyHelper {

    /**
     * 分录批量填充时处理辅助属性：辅助属性只填充到物料相同的行
     */
    public static void beforeBatchFillEntry4AuxPty(IFormView view, BeforeBatchFillEntryArgs e, String entryKey,
            String auxPtyKey) {
        if (!entryKey.equals(e.getEntryKey()) || !auxPtyKey.equals(e.getFieldKey())) {
            return;
        }
        // The default fill is cancelled, so only the matching rows below are written.
        e.setCancel(true);
        IDataModel model = view.getModel();
        int from = e.getRowIndex();
        Object material = CustomerMaterialHelper.getPkValue((DynamicObject)model.getValue("material", from));
        Object auxPty = model.getValue(auxPtyKey, from);
        int rows = model.getEntryEntity(entryKey).size();
        // Only rows after the source row are visited, e.g. source row 1 with material 5 fills rows
        // 2 onward whose material is 5. A source material key equal to 0L fills no rows.
        for (int row = from + 1; row < rows; row++) {
            Object rowMaterial = CustomerMaterialHelper.getPkValue((DynamicObject)model.getValue("material", row));
            if (!Objects.equals(0L, material) && Objects.equals(material, rowMaterial)) {
                model.setValue(auxPtyKey, auxPty, row);
            }
        }
    }
}
