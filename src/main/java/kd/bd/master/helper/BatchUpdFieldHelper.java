/*
 * Opens the batch field-update form as a modal window for rows selected in a list. It passes the
 * entity number, the primary keys and the list page id as custom parameters.
 */
package kd.bd.master.helper;

import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;

/**
 * 批量修改字段
 */
public class BatchUpdFieldHelper {

    /** 批量修改界面 */
    public static final String FORM_BATCHUPDFIELD = "bd_batchupdfield";

    /**
     * 打开批量修改界面，传入实体编码、所选数据 ID 和列表页面 ID
     */
    public static void showBatchUpdForm(IFormView view, IPageCache pageCache, String entityNumber,
            ListSelectedRowCollection rows) {
        // With no selection, the method shows a tip and returns before any form is built.
        if (rows == null || rows.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "BatchUpdFieldHelper_0", "bd-master-formplugin"));
            return;
        }
        FormShowParameter param = new FormShowParameter();
        param.setFormId(FORM_BATCHUPDFIELD);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("entityNumber", entityNumber);
        // The keys are wrapped into a list, and the page id is passed so the modal form can refer
        // back to the list that opened it.
        param.setCustomParam("ids", Arrays.asList(rows.getPrimaryKeyValues()));
        param.setCustomParam("listPageId", view.getPageId());
        view.showForm(param);
    }
}
