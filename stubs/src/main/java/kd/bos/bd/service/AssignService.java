// Stand-in for the kd.bos platform: assigns base data to use orgs.
package kd.bos.bd.service;

import java.util.Set;

import kd.bos.entity.basedata.BaseDataResponse;

public class AssignService {

    private final String entityType;

    public AssignService(String entityType) {
        this.entityType = entityType;
    }

    public AssignService(String entityType, boolean option) {
        this.entityType = entityType;
    }

    public BaseDataResponse assign(Long useOrgId, String appId, Set<Long> dataIds, Set<Long> orgIds, boolean isValidate) { throw new UnsupportedOperationException(); }
}
