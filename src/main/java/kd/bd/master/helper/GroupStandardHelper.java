/*
 * Keeps the classification-standard entry (entry_groupstandard) of master data in step between the
 * form model and the stored data, and limits F7 pickers to the standards and groups that this
 * entry allows. Saving first checks every row, then reloads the stored object and overwrites its
 * entry rows. Loading copies the stored rows into the model entry and keeps their row ids.
 * standardIds feeds both the page cache and the standard F7 filter. pairs gives a comparable list
 * of standard/group keys that MasterDataHelper uses to detect changes.
 */
package kd.bd.master.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 分类标准
 */
public class GroupStandardHelper {

    private static final String ENTRY = "entry_groupstandard";

    /**
     * 保存分类标准分录：每行须有分类标准和分类，只写已保存数据的分录
     */
    public static boolean saveGroupStandard(DynamicObject dataEntity, DynamicObjectCollection groupStandardEntries,
            String entityType, IFormView view) {
        // Checking stops at the first row that lacks either field and reports its 1-based number,
        // e.g. index 2 is shown as row 3; nothing is saved in that case.
        for (int i = 0; i < groupStandardEntries.size(); i++) {
            DynamicObject row = groupStandardEntries.get(i);
            if (row.get("standardid") == null || row.get("groupid") == null) {
                view.showTipNotification(ResManager.loadKDString("分类标准第%s行的分类标准和分类不能为空。",
                        "GroupStandardHelper_0", "bd-master-formplugin", i + 1));
                return false;
            }
        }
        // The stored object is reloaded so that only its entry rows are replaced; its other fields
        // keep their stored values, not the form's values.
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(), entityType);
        // withPk is false, so the id of each added row stays as addNew created it, and the form's
        // row ids are not carried over.
        copyRows(groupStandardEntries, stored.getDynamicObjectCollection(ENTRY), false);
        SaveServiceHelper.save(new DynamicObject[]{stored});
        return true;
    }

    /**
     * 设置可用分类标准：界面分录取已保存的分类标准
     */
    public static void setGroupStandard(Object pk, String useOrgId, Object option, IDataModel model, IFormView view,
            String entityType) {
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(pk, entityType);
        // Here the row ids are copied, so the model rows keep the identities of the stored rows.
        copyRows(stored.getDynamicObjectCollection(ENTRY), model.getEntryEntity(ENTRY), true);
        // The entry control is refreshed so that the rows copied into the model appear on screen.
        view.updateView(ENTRY);
    }

    /**
     * 设置弹出分类标准：分录中的分类标准主键放入页面缓存 groupstandard
     */
    public static void setGrouptandard(IDataModel model, IFormView view, IPageCache pageCache, String entityType) {
        // The ids are stored as one comma-joined string, e.g. ids 10 and 20 give "10,20"; an empty
        // entry stores an empty string.
        pageCache.put("groupstandard", StringUtils.join(standardIds(model), ","));
    }

    /**
     * 屏蔽不在分类标准分录中的分类标准数据
     */
    public static void addGroupStandardbeforeF7Select(IDataModel model, String entityType, BeforeF7SelectEvent event) {
        // Rows without a standard are skipped by standardIds, so an empty entry gives an empty
        // in-list.
        event.addCustomQFilter(new QFilter("id", "in", standardIds(model)));
    }

    /**
     * 分类过滤：只列当前行分类标准下的分类
     */
    public void addGroupbeforeF7Select(IDataModel model, BeforeF7SelectEvent event, String entityType) {
        DynamicObject standard = (DynamicObject) model.getValue("standardid");
        // With no standard selected on the row, the filter compares standard with 0L.
        event.addCustomQFilter(new QFilter("standard", "=", standard == null ? 0L : standard.getPkValue()));
    }

    /**
     * 分类标准分录的“分类标准/分类”主键对
     */
    static List<String> pairs(DynamicObject data) {
        // Each row gives "standardPk/groupPk", and a missing reference prints as null, e.g.
        // "10/null". The list keeps row order, so the same rows in a different order compare as
        // unequal.
        List<String> pairs = new ArrayList<>();
        for (DynamicObject row : data.getDynamicObjectCollection(ENTRY)) {
            pairs.add(pk(row.getDynamicObject("standardid")) + "/" + pk(row.getDynamicObject("groupid")));
        }
        return pairs;
    }

    private static Object pk(DynamicObject data) {
        return data == null ? null : data.getPkValue();
    }

    private static List<Object> standardIds(IDataModel model) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : model.getEntryEntity(ENTRY)) {
            if (row.getDynamicObject("standardid") != null) {
                ids.add(row.getDynamicObject("standardid").getPkValue());
            }
        }
        return ids;
    }

    /**
     * The target is cleared first, so target rows that are not in the source are dropped. Only
     * standardid and groupid are copied, plus the id when withPk is true.
     */
    private static void copyRows(DynamicObjectCollection from, DynamicObjectCollection to, boolean withPk) {
        to.clear();
        for (DynamicObject row : from) {
            DynamicObject copy = to.addNew();
            if (withPk) {
                copy.set("id", row.getPkValue());
            }
            copy.set("standardid", row.get("standardid"));
            copy.set("groupid", row.get("groupid"));
        }
    }
}
