// Stand-in for the kd.bos platform: tree-shaped base data, walked through its "parent" field.
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TreeBaseDataCommonService {

    private final String entityType;

    public TreeBaseDataCommonService(String entityType) {
        this.entityType = entityType;
    }

    /** Whether non-leaf nodes may be assigned too (flag "assignundetail" of bos_bdctrl_entity). */
    public static boolean isAssignUnDetail(String entityType) {
        return BaseDataCtrl.flag(entityType, "assignundetail");
    }

    /** The data and all their parents up to the top. */
    public List<Long> getIntegrityNodeIds(Set<Long> dataIds, Long orgId) {
        Set<Long> all = new LinkedHashSet<>(dataIds);
        List<Long> level = new ArrayList<>(dataIds);
        while (!level.isEmpty()) {
            List<Long> parents = new ArrayList<>();
            for (DynamicObject row : QueryServiceHelper.query(entityType, "id, parent", new QFilter[]{new QFilter("id", "in", level)})) {
                long parent = row.getLong("parent");
                if (parent != 0 && all.add(parent)) {
                    parents.add(parent);
                }
            }
            level = parents;
        }
        return new ArrayList<>(all);
    }

    /** The nodes and all their parents: id -> number. */
    public Map<Long, String> getAllTreeNode(List<DynamicObject> nodes, Long orgId) {
        Set<Long> ids = new LinkedHashSet<>();
        nodes.forEach(node -> ids.add(node.getLong("id")));
        Map<Long, String> all = new LinkedHashMap<>();
        QFilter[] filters = {new QFilter("id", "in", getIntegrityNodeIds(ids, orgId))};
        QueryServiceHelper.query(entityType, "id, number", filters).forEach(row -> all.put(row.getLong("id"), row.getString("number")));
        return all;
    }
}
