// Stand-in for the kd.bos platform: a server-side plug-in of an operation, registered on it in the entity's file.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {
    private OperateOption option;

    /** The variables the caller passed to the operation. */
    public OperateOption getOption() {
        return option;
    }

    /** Host hook: the option of the operation that runs the plug-in. */
    public void setOption(OperateOption option) {
        this.option = option;
    }

    /** The operation runs on its data. */
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }
}
