/*
 * Loads the multi-unit entries of many materials for export in one query and copies them into the
 * exported rows, using GroupstandardQueryHelper's load and fill. getMaterialUnit must be called
 * first, because setExportMaterialUnit reads the map that it fills.
 */
package kd.bd.master.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * 导出时查询多计量单位
 */
public class MaterialUnitQueryHelper {

    private static final String ENTRY = "entryentity";
    /** 物料 ID 到其多计量单位分录 */
    private final Map<Long, DynamicObjectCollection> entries = new HashMap<>();

    /**
     * 批量查询物料的多计量单位
     */
    public void getMaterialUnit(String entityNumber, DynamicObject[] queryValues, DynamicObjectType materialType,
            DynamicObjectType unitEntryType, Set<Long> materialIds) {
        GroupstandardQueryHelper.load(entries, entityNumber, ENTRY, materialIds);
    }

    /**
     * 填充导出行的多计量单位分录
     */
    public void setExportMaterialUnit(DynamicObjectType materialType, DynamicObjectType unitEntryType,
            DynamicObject row) {
        // Skipped when no unit entry type is given or the material type lacks the entry.
        if (unitEntryType != null && materialType.getProperty(ENTRY) != null) {
            GroupstandardQueryHelper.fill(entries.get(row.getLong("id")), row.getDynamicObjectCollection(ENTRY));
        }
    }
}
