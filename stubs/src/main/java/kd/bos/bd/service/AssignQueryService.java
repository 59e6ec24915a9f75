// Stand-in for the kd.bos platform: which base data an org may assign that another org does not use yet.
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.org.model.OrgView;
import kd.bos.orm.query.QFilter;

public class AssignQueryService {

    private final String entityType;

    public AssignQueryService(String entityType) {
        this.entityType = entityType;
    }

    /**
     * "id in" the data that the assigning org may assign (created by it, or used by it under strategy "1", which
     * also needs the receiving org below it in the control view) and that the receiving org neither created nor
     * uses; nothing when both orgs are the same.
     */
    public QFilter queryUnAssignDataFilter(Long receiveOrgId, Long assignOrgId) {
        List<Long> ids = new ArrayList<>();
        Long viewId = BaseDataCtrl.ctrlViewId(entityType);
        if (!receiveOrgId.equals(assignOrgId) && viewId != null) {
            boolean below = OrgView.of(viewId).isBelow(receiveOrgId, assignOrgId);
            QFilter mine = new QFilter("createorg", "=", assignOrgId)
                    .or(new QFilter("id", "in", BaseDataCtrl.usedBy(entityType, assignOrgId)));
            Map<Long, BaseDataCtrl.Data> data = BaseDataCtrl.data(entityType, mine);
            Map<Long, Set<Long>> users = BaseDataCtrl.users(entityType, data.keySet());
            data.forEach((id, d) -> {
                Set<Long> used = users.getOrDefault(id, Set.of());
                if (d.createOrg != receiveOrgId && !used.contains(receiveOrgId) && (below || !"1".equals(d.strategy))
                        && BaseDataCtrl.assignReason(d, assignOrgId, used) == null) {
                    ids.add(id);
                }
            });
        }
        return new QFilter("id", "in", ids);
    }
}
