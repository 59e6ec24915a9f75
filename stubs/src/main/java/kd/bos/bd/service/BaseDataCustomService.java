// Stand-in for the kd.bos platform: custom (per-org) versions of base data.
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataCustomService {

    /** Data id -> the orgs among orgIds that created another row with the same master id (their own version). */
    public static Map<Long, List<Long>> getCustomOrgDataInfo(String entityType, Set<Long> orgIds, List<Long> dataIds, Long useOrgId) {
        Map<Long, List<Long>> custom = new LinkedHashMap<>();
        String master = BaseDataCtrl.masterIdProp(entityType);
        if (master == null || orgIds.isEmpty() || dataIds.isEmpty()) {
            return custom;
        }
        Map<Long, Long> masterOf = new LinkedHashMap<>();
        QueryServiceHelper.query(entityType, "id, " + master, new QFilter[]{new QFilter("id", "in", dataIds)})
                .forEach(row -> masterOf.put(row.getLong("id"), row.getLong(master)));
        QFilter[] others = {new QFilter(master, "in", new ArrayList<>(masterOf.values())), new QFilter("createorg", "in", orgIds)};
        for (DynamicObject other : QueryServiceHelper.query(entityType, "id, createorg, " + master, others)) {
            masterOf.forEach((id, masterId) -> {
                if (masterId == other.getLong(master) && id != other.getLong("id")) {
                    custom.computeIfAbsent(id, k -> new ArrayList<>()).add(other.getLong("createorg"));
                }
            });
        }
        return custom;
    }
}
