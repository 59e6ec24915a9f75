// Stand-in for the kd.bos platform: checks before a base data operation.
package kd.bos.bd.validator;

import java.util.List;

public abstract class AbstractBaseDataPreValidator {

    public boolean validateDataWithSpecificOpType(String appId, Long orgId, List<Long> dataIds) { throw new UnsupportedOperationException(); }

    public String getAssignQueryCtrlStrategy() { throw new UnsupportedOperationException(); }
}
