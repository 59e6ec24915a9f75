// Stand-in for the kd.bos platform: control strategy configuration.
package kd.bos.bd.service;

import kd.bos.bd.pojo.BaseDataFieldRuleDTO;

public class CtrlStrategyConfigService {

    public BaseDataFieldRuleDTO getFieldRule(String entityType, long orgId) { throw new UnsupportedOperationException(); }
}
