/*
 * Runs inside the operation transaction: it sets the enable field of the listed entry rows in
 * memory, then saves all of the operation's data entities in one call.
 */
package kd.bd.master.opplugin;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 客户物料明细启用（enableentry）、禁用（disableentry）：entrypkids 所列明细行的使用状态置为 1 或 0，
 * 传入 createorg 时只处理该销售组织的单据
 */
public class CustomerMaterialEntryEnableOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Row ids are matched as strings, so the option must list primary keys in the same text
        // form that String.valueOf gives, e.g. "101,102".
        List<String> entryIds = Arrays.asList(getOption().getVariableValue("entrypkids").split(","));
        String createOrg = getOption().getVariableValue("createorg");
        // Any operation key other than enableentry disables the rows.
        String enable = "enableentry".equals(e.getOperationKey()) ? "1" : "0";
        for (DynamicObject bill : e.getDataEntities()) {
            DynamicObject org = bill.getDynamicObject("createorg");
            // Because && binds before ||, this reads as blank createorg OR (org set AND equal);
            // when an org is given, a bill with no createorg is skipped.
            if (StringUtils.isBlank(createOrg) || org != null && createOrg.equals(String.valueOf(org.getPkValue()))) {
                for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
                    if (entryIds.contains(String.valueOf(row.getPkValue()))) {
                        row.set("enable", enable);
                    }
                }
            }
        }
        // Every bill is saved, including those skipped by the organization check.
        SaveServiceHelper.save(e.getDataEntities());
    }
}
