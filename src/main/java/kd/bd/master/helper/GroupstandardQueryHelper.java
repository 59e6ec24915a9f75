/*
 * Supports export by loading the classification-standard entries of many materials in one query
 * and then copying them into each exported row. getGroupStand must run before setExportGroupStand,
 * because setExportGroupStand reads the per-instance entries map that getGroupStand fills. The
 * static load and fill are also used by MaterialUnitQueryHelper for a different entry.
 */
package kd.bd.master.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 导出时查询分类标准
 */
public class GroupstandardQueryHelper {

    private static final String ENTRY = "entry_groupstandard";
    /** 物料 ID 到其分类标准分录 */
    private final Map<Long, DynamicObjectCollection> entries = new HashMap<>();

    /**
     * 批量查询物料的分类标准
     */
    public void getGroupStand(String entityNumber, DynamicObject[] queryValues, DynamicObjectType materialType,
            DynamicObjectType groupStandardType, Set<Long> materialIds) {
        load(entries, entityNumber, ENTRY, materialIds);
    }

    /**
     * 填充导出行的分类标准分录
     */
    public void setExportGroupStand(DynamicObjectType materialType, DynamicObject row) {
        // Rows whose type has no such entry are left as they are.
        if (materialType.getProperty(ENTRY) != null) {
            fill(entries.get(row.getLong("id")), row.getDynamicObjectCollection(ENTRY));
        }
    }

    /**
     * 一次查出这些数据的分录，按数据 ID 放入 entries
     */
    static void load(Map<Long, DynamicObjectCollection> entries, String entityNumber, String entryKey, Set<Long> ids) {
        // The map is cleared first, so each load replaces the entries of the previous batch
        // instead of adding to them.
        entries.clear();
        QFilter[] filters = {new QFilter("id", "in", ids)};
        for (DynamicObject data : BusinessDataServiceHelper.load(entityNumber, "id," + entryKey, filters)) {
            entries.put(data.getLong("id"), data.getDynamicObjectCollection(entryKey));
        }
    }

    /**
     * 用查出的分录行替换导出行的分录，按导出分录有的属性取值
     */
    static void fill(DynamicObjectCollection from, DynamicObjectCollection to) {
        // A row with no loaded entry, such as a material outside the loaded ids, keeps its
        // existing entry rows.
        if (from == null) {
            return;
        }
        to.clear();
        for (DynamicObject source : from) {
            DynamicObject row = to.addNew();
            // Only properties that the target row type has and the source row contains are copied;
            // extra source fields are ignored, and missing ones keep whatever value addNew gave
            // them.
            for (IDataEntityProperty p : to.getDynamicObjectType().getProperties()) {
                if (source.containsProperty(p.getName())) {
                    row.set(p.getName(), source.get(p.getName()));
                }
            }
        }
    }
}
