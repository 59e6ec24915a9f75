package kd.bd.master.helper;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/**
 * 批量修改字段
 */
public class BatchUpdFieldHelper {

    /**
     * 打开批量修改界面
     */
    public static void showBatchUpdForm(IFormView view, IPageCache pageCache, String entityNumber,
            ListSelectedRowCollection rows) {
        throw new UnsupportedOperationException();
    }
}
