// Stand-in for the kd.bos platform: control strategy configuration, the field rules from bos_bdctrl_fieldrule.
package kd.bos.bd.service;

import kd.bos.bd.pojo.BaseDataFieldRuleDTO;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CtrlStrategyConfigService {

    /** The fields the org's data of the entity may have updated (field -> canupdate); empty when none is set. */
    public BaseDataFieldRuleDTO getFieldRule(String entityType, long orgId) {
        BaseDataFieldRuleDTO rule = new BaseDataFieldRuleDTO();
        QFilter[] filters = {new QFilter("entity", "=", entityType), new QFilter("org", "=", orgId)};
        for (DynamicObject row : QueryServiceHelper.query("bos_bdctrl_fieldrule", "field, canupdate", filters)) {
            rule.getUpdate().put(row.getString("field"), row.getBoolean("canupdate"));
        }
        return rule;
    }
}
