// Stand-in for the kd.bos platform: tree-shaped base data.
package kd.bos.bd.service;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class TreeBaseDataCommonService {

    private final String entityType;

    public TreeBaseDataCommonService(String entityType) {
        this.entityType = entityType;
    }

    public static boolean isAssignUnDetail(String entityType) { throw new UnsupportedOperationException(); }

    public List<Long> getIntegrityNodeIds(Set<Long> dataIds, Long orgId) { throw new UnsupportedOperationException(); }

    public Map<Long, String> getAllTreeNode(List<DynamicObject> nodes, Long orgId) { throw new UnsupportedOperationException(); }
}
