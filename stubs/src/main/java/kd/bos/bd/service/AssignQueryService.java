// Stand-in for the kd.bos platform: which base data is not yet assigned to an org.
package kd.bos.bd.service;

import kd.bos.orm.query.QFilter;

public class AssignQueryService {

    private final String entityType;

    public AssignQueryService(String entityType) {
        this.entityType = entityType;
    }

    public QFilter queryUnAssignDataFilter(Long createOrgId, Long useOrgId) { throw new UnsupportedOperationException(); }
}
