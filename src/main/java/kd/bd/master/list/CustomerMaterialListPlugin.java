/*
 * Supports the entry-level enable and disable operations of the customer-supplied material list.
 * Before either one runs, the selected entry primary keys are joined into a comma-separated
 * string. That string and the organization cached under createOrg are put into the operation's
 * option variables. After either operation, the list is refreshed.
 */
package kd.bd.master.list;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 客供料明细列表插件类
 *
 */
public class CustomerMaterialListPlugin extends AbstractListPlugin {
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate operate = (FormOperate) args.getSource();
        OperateOption operateOption = operate.getOption();
        String operationKey = operate.getOperateKey();
        String useOrgID = getPageCache().get("createOrg");
        switch (operationKey) {
            case "enableentry":
            case "disableentry":
                BillList billList = getView().getControl("billlistap");
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                Object[] entryids = selectedRows.getEntryPrimaryKeyValues();
                // An empty selection cancels the operation with a tip, so entrypkids is never set
                // to an empty string.
                if (entryids.length <= 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请至少选择一行数据。", "CustomerMaterialListPlugin_0", "bd-master-formplugin"));
                    args.setCancel(true);
                    return;
                }
                // Entry keys 101 and 102 become the string "101,102".
                String idStr = Arrays.stream(entryids).map(Object::toString)
                        .collect(Collectors.joining(","));
                operateOption.setVariableValue("entrypkids", idStr);
                // Stored as lower-case createorg, although it is read from the page cache key
                // createOrg.
                operate.getOption().setVariableValue("createorg", useOrgID);
                break;
            // Any other operation key passes through without changes.
            default:
                break;
        }
    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs){
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Refreshes based on the key alone, without checking the operation result, so the list
        // shows the current entry states.
        if("enableentry".equals(operateKey)||"disableentry".equals(operateKey)){
            this.getView().invokeOperation("refresh");
        }
    }
}
