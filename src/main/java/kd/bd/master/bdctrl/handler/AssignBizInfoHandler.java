/*
 * Assigns existing business-info records of a material to target organizations, one business-info
 * entity at a time. For each entity, the validator's verdict comes first. A failing entity gets
 * one record per data ID carrying the validator's value as its code. Otherwise the entity's
 * business info is queried for the use organization, and the whole entity is refused if any
 * record's control strategy is not "1" or "2". The rest are assigned through AssignService. The
 * response is then turned into results by the inherited handleBaseDataResponse. extractMasterIds
 * must run before that call, because it fills the inherited map that per-organization failures
 * depend on.
 */
package kd.bd.master.bdctrl.handler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.master.bdctrl.validator.MaterialAssignBizInfoValidator;
import kd.bd.master.bdctrl.vo.MaterialAssignResult;
import kd.bos.bd.service.AssignService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.basedata.BaseDataResponse;

/**
 * 分配业务信息处理器
 *
 */
public class AssignBizInfoHandler extends AbstractBizInfoHandler {

    @Override
    public String getHandleType() {
        return "0";
    }

    @Override
    public List<MaterialAssignResult> execute(Long useOrg, Set<Long> targetOrgIds,
                                              Set<Long> dataIds, List<String> bizInfoList,
                                              String operation, String appId) {
        List<MaterialAssignResult> resultList = new ArrayList<>();

        // 业务信息校验
        MaterialAssignBizInfoValidator validator = new MaterialAssignBizInfoValidator(bizInfoList);
        // The validator's map is keyed by entity ID. An entity absent from it is treated as valid.
        Map<String, String> validateInfo = validator.validate();

        // Each entity is handled independently, so a failure in one entity does not stop the next.
        for (String entityId : bizInfoList) {
            // 获取校验错误信息
            String errorInfo = validateInfo.get(entityId);

            if (errorInfo != null) {
                // 添加校验错误结果
                addValidationErrorResults(resultList, entityId, dataIds, useOrg, targetOrgIds, errorInfo);
            } else {
                // 处理业务信息分配
                processBizInfoAssign(resultList, entityId, useOrg, targetOrgIds, dataIds, appId);
            }
        }

        return resultList;
    }

    /**
     * 添加校验错误结果
     */
    private void addValidationErrorResults(List<MaterialAssignResult> resultList, String entityId,
                                           Set<Long> dataIds, Long useOrg, Set<Long> targetOrgIds,
                                           String errorInfo) {
        for (Long dataId : dataIds) {
            resultList.add(new MaterialAssignResult(
                    getHandleType(),
                    "0",
                    entityId,
                    dataId,
                    useOrg,
                    targetOrgIds,
                    errorInfo,
                    ""
            ));
        }
    }

    /**
     * 处理业务信息分配
     */
    private void processBizInfoAssign(List<MaterialAssignResult> resultList, String entityId,
                                      Long useOrg, Set<Long> targetOrgIds, Set<Long> dataIds,
                                      String appId) {
        // 查询业务信息
        Map<Object, DynamicObject> bizInfoMap = queryBizInfo(entityId, useOrg, dataIds, false);

        // 未查询到业务信息时不分配
        if (bizInfoMap.isEmpty()) {
            // When no business info is found for the use organization, nothing is recorded for
            // this entity.
            return;
        }

        // 校验控制策略
        if (hasCtrlStrategyError(bizInfoMap, resultList, entityId, useOrg, targetOrgIds)) {
            // One bad control strategy stops assignment for every data ID of this entity, not only
            // the offending one.
            return;
        }

        // 提取数据ID和物料ID
        Set<Long> bizInfoDataIds = extractBizInfoIds(bizInfoMap);
        // Besides collecting material IDs, this call fills bizInfoIdToMaterialIdMap, which
        // handleBaseDataResponse reads for per-organization failures.
        Set<Long> masterIds = extractMasterIds(bizInfoMap);

        // 调用分配服务，实现业务信息分配
        BaseDataResponse response = executeAssign(entityId, useOrg, appId, bizInfoDataIds, targetOrgIds);

        // 处理响应结果
        List<MaterialAssignResult> assignResults = handleBaseDataResponse(
                useOrg, entityId, targetOrgIds, masterIds, response);

        // The response was handled with masterIds in place of dataIds, so success and
        // message-carrying failure records are keyed by material ID rather than business-info ID.
        resultList.addAll(assignResults);
    }

    /**
     * 校验控制策略是否有误
     */
    private boolean hasCtrlStrategyError(Map<Object, DynamicObject> bizInfoMap,
                                         List<MaterialAssignResult> resultList,
                                         String entityId, Long useOrg, Set<Long> targetOrgIds) {
        for (DynamicObject bizInfo : bizInfoMap.values()) {
            String ctrlStrategy = bizInfo.getString("ctrlstrategy");
            DynamicObject masterObj = bizInfo.getDynamicObject("masterid");

            if (!isValidCtrlStrategy(ctrlStrategy)) {
                resultList.add(new MaterialAssignResult(
                        getHandleType(),
                        "0",
                        entityId,
                        (Long) masterObj.getPkValue(),
                        useOrg,
                        targetOrgIds,
                        "102",
                        ""
                ));
                // Only the first invalid record found is reported. Map iteration order decides
                // which material that is.
                return true;
            }
        }
        return false;
    }

    /**
     * 判断控制策略是否有效
     */
    private boolean isValidCtrlStrategy(String ctrlStrategy) {
        // Any other value, including null, counts as invalid.
        return "1".equals(ctrlStrategy)
                || "2".equals(ctrlStrategy);
    }

    /**
     * 提取业务信息ID集合
     */
    private Set<Long> extractBizInfoIds(Map<Object, DynamicObject> bizInfoMap) {
        // Map keys are typed as Object and are cast to Long here.
        return bizInfoMap.keySet().stream()
                .map(id -> (Long)id)
                .collect(Collectors.toSet());
    }

    /**
     * 提取物料ID集合
     */
    private Set<Long> extractMasterIds(Map<Object, DynamicObject> bizInfoMap) {
        return bizInfoMap.values().stream()
                .map(bizInfo -> {
                    DynamicObject masterObj = bizInfo.getDynamicObject("masterId");
                    Long masterId = masterObj.getLong("id");
                    // Two business-info records of the same material collapse to one material ID
                    // in the returned set. The map still holds both business-info IDs.
                    bizInfoIdToMaterialIdMap.put(bizInfo.getLong("id"), masterId);
                    return masterId;
                })
                .collect(Collectors.toSet());
    }

    /**
     * 执行分配操作
     */
    private BaseDataResponse executeAssign(String entityId, Long useOrg, String appId,
                                           Set<Long> dataIds, Set<Long> orgIds) {
        // The arguments are passed straight through, with the fixed flag true, and the response is
        // returned unchanged.
        return new AssignService(entityId).assign(useOrg, appId, dataIds, orgIds, true);
    }
}
