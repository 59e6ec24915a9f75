// Stand-in for the kd.bos platform: facts about base data entities, from their metadata and control settings.
package kd.bos.bd.service;

import kd.bos.dataentity.entity.DynamicObject;

public class BaseDataCommonService {

    /** Whether the entity is a tree: its field "parent" refers to the entity itself. */
    public static boolean isTreeType(String entityType) {
        return entityType != null && entityType.equalsIgnoreCase(BaseDataCtrl.refOf(entityType, "parent"));
    }

    /** Whether the entity's master id refers to another entity (as business info refers to its material). */
    public static boolean isOtherMasterIdType(String entityType) {
        String target = BaseDataCtrl.refOf(entityType, BaseDataCtrl.masterIdProp(entityType));
        return target != null && !target.equalsIgnoreCase(entityType);
    }

    /** Whether the entity is assigned the new way (flag "newmodel" of bos_bdctrl_entity). */
    public static boolean isNewModel(String entityType) {
        return BaseDataCtrl.flag(entityType, "newmodel");
    }

    public static boolean isPropertyExists(DynamicObject data, String property) {
        return data.containsProperty(property);
    }
}
