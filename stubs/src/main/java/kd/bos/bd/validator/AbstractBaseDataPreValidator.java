// Stand-in for the kd.bos platform: checks on the form before a base data operation.
package kd.bos.bd.validator;

import java.util.List;

import kd.bos.bd.service.BaseDataCtrl;
import kd.bos.form.IFormView;

public abstract class AbstractBaseDataPreValidator {

    private final IFormView view;
    private final String entityType;
    private String strategy;

    protected AbstractBaseDataPreValidator(IFormView view, String entityType) {
        this.view = view;
        this.entityType = entityType;
    }

    /** Whether the org may assign every data; otherwise shows why on the view and returns false. */
    public boolean validateDataWithSpecificOpType(String appId, Long orgId, List<Long> dataIds) {
        strategy = BaseDataCtrl.strategy(entityType, orgId);
        List<String> messages = BaseDataCtrl.preCheck(entityType, orgId, dataIds);
        if (!messages.isEmpty()) {
            view.showTipNotification(String.join("\n", messages));
        }
        return messages.isEmpty();
    }

    /** The control strategy set for the entity and the org last validated, or null. */
    public String getAssignQueryCtrlStrategy() {
        return strategy;
    }
}
