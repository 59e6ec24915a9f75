// Stand-in for the kd.bos platform: an operation of a form or list.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class FormOperate extends AbstractOperate {

    public OperateOption getOption() { throw new UnsupportedOperationException(); }

    public String getType() { throw new UnsupportedOperationException(); }

    public Object getOperateName() { throw new UnsupportedOperationException(); }

    public ListSelectedRowCollection getListSelectedData() { throw new UnsupportedOperationException(); }
}
