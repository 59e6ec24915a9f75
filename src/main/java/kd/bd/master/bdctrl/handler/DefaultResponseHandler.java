/*
 * A handler whose execute does nothing and returns an immutable empty list for any input, so only
 * the inherited response handling is usable. It reports handle type "0", and the factory shown
 * does not register it.
 */
package kd.bd.master.bdctrl.handler;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bd.master.bdctrl.vo.MaterialAssignResult;

/**
 * 默认响应处理器
 * 仅用于对响应结果进行处理的场景（不做实际业务处理）
 *
 */
public class DefaultResponseHandler extends AbstractBizInfoHandler {

    @Override
    public String getHandleType() {
        return "0";
    }

    @Override
    public List<MaterialAssignResult> execute(Long useOrg, Set<Long> targetOrgIds,
                                              Set<Long> dataIds, List<String> bizInfoList,
                                              String operation, String appId) {
        // 默认处理器不执行实际业务，返回空结果
        return Collections.emptyList();
    }
}
