package kd.bd.master.helper;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * 导出时查询分类标准
 */
public class GroupstandardQueryHelper {

    /**
     * 批量查询物料的分类标准
     */
    public void getGroupStand(String entityNumber, DynamicObject[] queryValues, DynamicObjectType materialType,
            DynamicObjectType groupStandardType, Set<Long> materialIds) {
        throw new UnsupportedOperationException();
    }

    /**
     * 填充导出行的分类标准分录
     */
    public void setExportGroupStand(DynamicObjectType materialType, DynamicObject row) {
        throw new UnsupportedOperationException();
    }
}
