package kd.bd.master.service;

import java.util.LinkedHashMap;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.form.IFormView;

/**
 * 分录行引用校验
 */
public class BdEntryRowRefValidator {

    /**
     * 被引用行的原因，按行号
     */
    public LinkedHashMap<Integer, String> checkRef(DynamicObjectCollection entryRows, int[] rowIndexes) {
        throw new UnsupportedOperationException();
    }

    /**
     * 删除前校验，被引用的行不允许删除
     */
    public void checkRefBeforeDel(IFormView view, DynamicObjectCollection entryRows, BeforeDeleteRowEventArgs e) {
        throw new UnsupportedOperationException();
    }
}
