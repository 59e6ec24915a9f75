// Stand-in for the kd.bos platform: facts about base data entities.
package kd.bos.bd.service;

import kd.bos.dataentity.entity.DynamicObject;

public class BaseDataCommonService {

    public static boolean isTreeType(String entityType) { throw new UnsupportedOperationException(); }

    public static boolean isOtherMasterIdType(String entityType) { throw new UnsupportedOperationException(); }

    public static boolean isNewModel(String entityType) { throw new UnsupportedOperationException(); }

    public static boolean isPropertyExists(DynamicObject data, String property) { throw new UnsupportedOperationException(); }
}
