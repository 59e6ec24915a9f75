package kd.bd.master.helper;

import kd.bos.entity.datamodel.events.BeforeBatchFillEntryArgs;
import kd.bos.form.IFormView;

/**
 * 物料辅助属性
 */
public class MaterialAuxptyHelper {

    /**
     * 分录批量填充时处理辅助属性
     */
    public static void beforeBatchFillEntry4AuxPty(IFormView view, BeforeBatchFillEntryArgs e, String entryKey,
            String auxPtyKey) {
        throw new UnsupportedOperationException();
    }
}
