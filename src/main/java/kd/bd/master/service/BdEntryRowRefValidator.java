/*
 * Finds which selected entry rows are referenced in bos_entryrowref and blocks their deletion.
 * checkRef builds one reason per row index; checkRefBeforeDel turns those reasons into messages,
 * cancels the delete and shows them. One query runs for each selected row.
 */
package kd.bd.master.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

import kd.bd.master.helper.CustomerMaterialHelper;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 分录行引用校验：已保存的行在分录行引用记录（bos_entryrowref）中被其他单据引用
 */
public class BdEntryRowRefValidator {

    /**
     * 被引用行的原因，按行号
     */
    public LinkedHashMap<Integer, String> checkRef(DynamicObjectCollection entryRows, int[] rowIndexes) {
        LinkedHashMap<Integer, String> refs = new LinkedHashMap<>();
        for (int rowIndex : rowIndexes) {
            Object entryId = CustomerMaterialHelper.getPkValue(entryRows.get(rowIndex));
            // Rows whose key equals 0L are skipped without a query.
            if (Long.valueOf(0L).equals(entryId)) {
                continue;
            }
            List<String> bills = QueryServiceHelper
                .query("bos_entryrowref", "bill", new QFilter[] {new QFilter("entryid", "=", entryId)}).stream()
                .map(r -> r.getString("bill")).collect(Collectors.toList());
            // All referencing bill values go into one reason, joined with 、, e.g. two referencing
            // records give both bills in a single message.
            if (!bills.isEmpty()) {
                refs.put(rowIndex, ResManager.loadKDString("已被%s引用。", "BdEntryRowRefValidator_0",
                    "bd-master-formplugin", String.join("、", bills)));
            }
        }
        return refs;
    }

    /**
     * 删除前校验，被引用的行不允许删除
     */
    public void checkRefBeforeDel(IFormView view, DynamicObjectCollection entryRows, BeforeDeleteRowEventArgs e) {
        List<String> errors = new ArrayList<>();
        // Messages use 1-based row numbers, e.g. index 0 becomes row 1; the LinkedHashMap keeps
        // them in the order the rows were selected.
        checkRef(entryRows, e.getRowIndexs()).forEach((row, reason) -> errors.add(ResManager.loadKDString(
            "第%1$s行不允许删除。原因：%2$s", "BdEntryRowRefValidator_1", "bd-master-formplugin", row + 1, reason)));
        if (!errors.isEmpty()) {
            // If any selected row is referenced, the whole delete is cancelled, including the rows
            // that are not referenced.
            e.setCancel(true);
            view.showTipNotification(String.join("\n", errors));
        }
    }
}
