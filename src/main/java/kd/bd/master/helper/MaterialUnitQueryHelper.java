package kd.bd.master.helper;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * 导出时查询多计量单位
 */
public class MaterialUnitQueryHelper {

    /**
     * 批量查询物料的多计量单位
     */
    public void getMaterialUnit(String entityNumber, DynamicObject[] queryValues, DynamicObjectType materialType,
            DynamicObjectType unitEntryType, Set<Long> materialIds) {
        throw new UnsupportedOperationException();
    }

    /**
     * 填充导出行的多计量单位分录
     */
    public void setExportMaterialUnit(DynamicObjectType materialType, DynamicObjectType unitEntryType,
            DynamicObject row) {
        throw new UnsupportedOperationException();
    }
}
