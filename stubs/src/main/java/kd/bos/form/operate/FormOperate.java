// Stand-in for the kd.bos platform: an operation of a form as the metadata names it ("key": "type" or "type:name").
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class FormOperate extends AbstractOperate {
    private final String type;
    private final String name;
    private final OperateOption option = OperateOption.create();
    private final ListSelectedRowCollection listSelectedData;

    public FormOperate(String operateKey, String type, String name, ListSelectedRowCollection listSelectedData) {
        super(operateKey);
        this.type = type;
        this.name = name;
        this.listSelectedData = listSelectedData;
    }

    public OperateOption getOption() {
        return option;
    }

    public String getType() {
        return type;
    }

    public Object getOperateName() {
        return new LocaleString(name);
    }

    /** The rows selected on the list when the operation started (empty on a bill). */
    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }
}
