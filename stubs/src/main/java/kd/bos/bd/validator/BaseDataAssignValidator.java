// Stand-in for the kd.bos platform: checks an assignment before it runs, by the rules AssignService applies.
package kd.bos.bd.validator;

import java.util.Set;

import kd.bos.bd.service.BaseDataCtrl;
import kd.bos.entity.basedata.BaseDataResponse;

public class BaseDataAssignValidator {

    private final String entityType;
    private final Long useOrgId;
    private final Set<Long> dataIds;
    private final Set<Long> orgIds;

    public BaseDataAssignValidator(String entityType, Long useOrgId, String appId, Set<Long> dataIds, Set<Long> orgIds) {
        this.entityType = entityType;
        this.useOrgId = useOrgId;
        this.dataIds = dataIds;
        this.orgIds = orgIds;
    }

    /** What assign would refuse, without assigning anything. */
    public BaseDataResponse assignValidate() {
        return BaseDataCtrl.validate(entityType, useOrgId, dataIds, orgIds);
    }
}
