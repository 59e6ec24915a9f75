/*
 * Builds the show parameters for opening a bill form or a list in one call, setting the ids,
 * caption, status and open style.
 */
package kd.bd.master.util;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;

/**
 * 界面显示参数
 */
public class FormShowParameterUtil {

    /**
     * 打开单据的参数
     */
    public static BillShowParameter createFormShowParameter(String formId, Object pkId, String caption, ShowType showType,
            OperationStatus status) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pkId);
        parameter.setCaption(caption);
        // The show type goes on the open style, not on the parameter itself.
        parameter.getOpenStyle().setShowType(showType);
        parameter.setStatus(status);
        return parameter;
    }

    /**
     * 打开列表的参数
     */
    public static ListShowParameter getListShowParameter(String billFormId, String formId, ShowType showType,
            String targetKey) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(showType);
        // Unlike the bill parameter, no caption or status is set here.
        parameter.getOpenStyle().setTargetKey(targetKey);
        return parameter;
    }
}
