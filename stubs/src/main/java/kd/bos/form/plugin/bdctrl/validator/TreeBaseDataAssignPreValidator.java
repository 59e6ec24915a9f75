// Stand-in for the kd.bos platform: checks before tree base data is assigned.
package kd.bos.form.plugin.bdctrl.validator;

import kd.bos.form.IFormView;

public class TreeBaseDataAssignPreValidator extends BaseDataAssignPreValidator {

    public TreeBaseDataAssignPreValidator(IFormView view, String entityType, String opType, Long orgId) {
        super(view, entityType, opType);
    }
}
