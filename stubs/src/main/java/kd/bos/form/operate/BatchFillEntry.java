// Stand-in for the kd.bos platform: the batch fill of an entry field (copies one row's value to the rows below).
package kd.bos.form.operate;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class BatchFillEntry extends FormOperate {

    public BatchFillEntry(String operateKey, String type, String name) {
        super(operateKey, type, name, new ListSelectedRowCollection());
    }
}
