// Stand-in for the kd.bos platform: checks an assignment before it runs.
package kd.bos.bd.validator;

import java.util.Set;

import kd.bos.entity.basedata.BaseDataResponse;

public class BaseDataAssignValidator {

    public BaseDataAssignValidator(String entityType, Long useOrgId, String appId, Set<Long> dataIds, Set<Long> orgIds) {
    }

    public BaseDataResponse assignValidate() { throw new UnsupportedOperationException(); }
}
