// Stand-in for the kd.bos platform: checks before base data is assigned.
package kd.bos.form.plugin.bdctrl.validator;

import kd.bos.bd.validator.AbstractBaseDataPreValidator;
import kd.bos.form.IFormView;

public class BaseDataAssignPreValidator extends AbstractBaseDataPreValidator {

    /** Only the assign checks exist here, whatever the operation type. */
    public BaseDataAssignPreValidator(IFormView view, String entityType, String opType) {
        super(view, entityType);
    }
}
