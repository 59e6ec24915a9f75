// Stand-in for the kd.bos platform: assigns base data to use orgs by writing TABLE_U rows.
package kd.bos.bd.service;

import java.util.Set;

import kd.bos.entity.basedata.BaseDataResponse;

public class AssignService {

    private final String entityType;

    public AssignService(String entityType) {
        this.entityType = entityType;
    }

    /** The flag changes nothing here. */
    public AssignService(String entityType, boolean option) {
        this.entityType = entityType;
    }

    /**
     * Assigns every accepted (data, org) pair. A whole-call failure gives its error message; refused pairs give
     * success false, no message and the reasons in getResult (the accepted pairs are still assigned).
     * Without validation only the pairs already in use are left out, silently.
     */
    public BaseDataResponse assign(Long useOrgId, String appId, Set<Long> dataIds, Set<Long> orgIds, boolean isValidate) {
        BaseDataCtrl.Check check = BaseDataCtrl.check(entityType, useOrgId, dataIds, orgIds, isValidate);
        if (check.error == null) {
            BaseDataCtrl.insert(entityType, check.accepted);
        }
        return BaseDataCtrl.response(check);
    }
}
