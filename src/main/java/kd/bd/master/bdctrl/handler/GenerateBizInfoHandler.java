/*
 * Generates new business-info records for target organizations by cloning the use organization's
 * records. The validator first fills two maps: a control-strategy code per entity, and the
 * organizations lacking permission per entity. The entity's create-organization list is also
 * fetched. For each entity, a copy of the target set is narrowed in turn by three checks:
 * create-organization membership, missing permission, and the invalid-target code "203". Each
 * check records failures for the organizations it removes. Any surviving organizations get one
 * clone per template whose control strategy is "7". All clones are saved in one "save" operation,
 * and per-row errors are traced back through two maps keyed by the clone's primary key.
 */
package kd.bd.master.bdctrl.handler;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.master.bdctrl.validator.MaterialGenerateBizInfoValidator;
import kd.bd.master.bdctrl.vo.MaterialAssignResult;
import kd.bd.master.helper.bdctrl.MaterialAssignHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 生成业务信息处理器
 *
 */
public class GenerateBizInfoHandler extends AbstractBizInfoHandler {

    /**
     * A single CloneUtils instance is reused for every clone this handler makes.
     */
    private final CloneUtils cloneUtils = new CloneUtils(false, true);

    @Override
    public String getHandleType() {
        return "1";
    }

    @Override
    public List<MaterialAssignResult> execute(Long useOrg, Set<Long> targetOrgIds,
                                              Set<Long> dataIds, List<String> bizInfoList,
                                              String operation, String appId) {
        List<MaterialAssignResult> resultList = new ArrayList<>();
        // 生成业务信息的数据（物料）是否可以在该组织下操作校验
        Map<String, String> bdCtrlStrgyErrorInfoMap = new HashMap<>();

        // 生成业务信息的数据（物料）是否可以在该目标组织下生成业务信息的校验
        Map<String, Map<Long,List<String>>> permissonErrorInfoMap = new HashMap<>();

        //业务信息生成校验
        new MaterialGenerateBizInfoValidator(useOrg, operation, targetOrgIds, bizInfoList)
                .validate(bdCtrlStrgyErrorInfoMap, permissonErrorInfoMap);

        /*
         * 创建组织是否包含目标组织的校验
         * key:实体编码  value:对应实体的创建组织列表
         */
        Map<String, List<Long>> bizInfoCreateOrgList = MaterialAssignHelper.getBizInfoCreateOrgList(bizInfoList);

        // Both validation maps and the create-organization lists were built once for all entities.
        // Each entity then looks up only its own entries.
        for (String entityId : bizInfoList) {
            // 使用组织无权限的信息
            Map<Long,List<String>> noPermissonMap = permissonErrorInfoMap.get(entityId);

            // 处理业务信息生成
            processBizInfoGeneration(resultList, entityId, useOrg, targetOrgIds, dataIds,
                    operation, bdCtrlStrgyErrorInfoMap, noPermissonMap, bizInfoCreateOrgList);
        }

        return resultList;
    }

    /**
     * 处理业务信息生成
     */
    private void processBizInfoGeneration(List<MaterialAssignResult> resultList, String entityId,
                                          Long useOrg, Set<Long> targetOrgIds, Set<Long> dataIds,
                                          String operation, Map<String, String> validateInfo,
                                          Map<Long,List<String>> noPermissonMap,
                                          Map<String, List<Long>> bizInfoCreateOrgList) {
        // 获取校验错误信息
        String errorInfo = validateInfo.get(entityId);
        // The copy keeps the caller's targetOrgIds intact, so each entity starts from the full
        // target set.
        Set<Long> validTargetOrgs = new HashSet<>(targetOrgIds);

        //记录不满足创建组织校验-无创建业务信息权限
        validTargetOrgs = handleCreatePermission(resultList, entityId, dataIds, useOrg,
                validTargetOrgs, bizInfoCreateOrgList.get(entityId), operation);

        //记录使用组织无权限
        handlePermissionError(useOrg, entityId, operation, dataIds,
                validTargetOrgs, noPermissonMap, resultList);

        // 处理目标组织校验失败
        handleTargetOrgError(resultList, entityId, dataIds, useOrg,
                validTargetOrgs, errorInfo, validateInfo, operation);

        // Reached only after all three checks have removed their organizations. If none are left,
        // no query or save happens for this entity.
        if (validTargetOrgs.isEmpty()){
            return;
        }

        // 执行生成操作
        executeGeneration(resultList, entityId, useOrg, validTargetOrgs, dataIds, operation);
    }

    /**
     * 处理使用组织无权限情况
     */
    private void handlePermissionError(Long useOrg, String entityId, String operation,
                                       Set<Long> dataIds, Set<Long> targetOrgIds,
                                       Map<Long,List<String>> noPermissonMap,
                                       List<MaterialAssignResult> resultList) {
        // An empty map means every remaining organization has permission.
        if (noPermissonMap.isEmpty()) {
            return;
        }

        for (Map.Entry<Long,List<String>> errorInfo : noPermissonMap.entrySet()) {
            // 无权限的组织
            Long errorOrgId = errorInfo.getKey();

            // 该组织不在目标组织中，跳过
            if(!targetOrgIds.contains(errorOrgId)) {
                // Organizations already dropped by the create-organization check are not reported
                // a second time here.
                continue;
            }

            //无权限的实体列表
            List<String> errorPermissionList = errorInfo.getValue();
            // The organization is removed from the shared valid set, so the target check and the
            // generation step skip it. One single-organization set is shared by all of its
            // records.
            Set<Long> errorTargetOrgIdSet = new HashSet<>();
            errorTargetOrgIdSet.add(errorOrgId);
            //从目标组织中排除该组织
            targetOrgIds.remove(errorOrgId);

            //记录失败结果
            for (Long dataId : dataIds) {
                resultList.add(new MaterialAssignResult(
                        getHandleType(),
                        "0",
                        entityId,
                        dataId,
                        useOrg,
                        errorTargetOrgIdSet,
                        "201",
                        operation,
                        JSON.toJSONString(errorPermissionList)
                ));
            }
        }
    }

    /**
     * 处理目标组织校验失败情况
     */
    private void handleTargetOrgError(List<MaterialAssignResult> resultList, String entityId,
                                      Set<Long> dataIds, Long useOrg, Set<Long> targetOrgIds,
                                      String errorInfo, Map<String, String> validateInfo,
                                      String operation) {
        // Only code "203" is handled here. Any other code from the validator adds no record in
        // this method.
        if (!"203".equals(errorInfo)) {
            return;
        }

        // 获取无效组织ID列表
        String errorTargetOrgIdStr = validateInfo.get(entityId + "_ERROR_TARGETORGID");
        // The validator stores the invalid organizations under entityId + "_ERROR_TARGETORGID" as
        // a JSON array. For example, "[5,6]" removes 5 and 6 and records {5, 6} for each data ID.
        List<Long> errorTargetOrgIdList = JSON.parseArray(errorTargetOrgIdStr, Long.class);
        Set<Long> errorTargetOrgIdSet = new HashSet<>(errorTargetOrgIdList);

        // 从有效组织中移除无效组织
        targetOrgIds.removeAll(errorTargetOrgIdSet);

        // 记录失败结果
        for (Long dataId : dataIds) {
            // The whole invalid list is reported, even organizations that an earlier check already
            // removed.
            resultList.add(new MaterialAssignResult(
                    getHandleType(),
                    "0",
                    entityId,
                    dataId,
                    useOrg,
                    errorTargetOrgIdSet,
                    errorInfo,
                    operation
            ));
        }
    }

    /**
     * 处理创建组织及权限校验
     */
    private Set<Long> handleCreatePermission(List<MaterialAssignResult> resultList, String entityId,
                                        Set<Long> dataIds, Long useOrg, Set<Long> targetOrgIds,
                                        List<Long> createOrgList, String operation) {
        // 查找无权限的组织
        Set<Long> noPermissionOrgs = new HashSet<>();
        // For example, targets {1, 2, 3} with create organizations [1, 3] give {2}. One "205"
        // record is added per data ID, and {1, 3} is returned.
        for (Long targetOrg : targetOrgIds) {
            if (!createOrgList.contains(targetOrg)) {
                noPermissionOrgs.add(targetOrg);
            }
        }

        // 处理无权限的情况
        if (!noPermissionOrgs.isEmpty()) {
            // 计算有效组织
            Set<Long> validOrgs = new HashSet<>(targetOrgIds);
            validOrgs.removeAll(noPermissionOrgs);

            // 记录失败结果
            for (Long dataId : dataIds) {
                resultList.add(new MaterialAssignResult(
                        getHandleType(),
                        "0",
                        entityId,
                        dataId,
                        useOrg,
                        noPermissionOrgs,
                        "205",
                        operation
                ));
            }
            // A new set is returned when some organizations are dropped. Otherwise the same set
            // that was passed in is returned, so later in-place removals act on the caller's copy.
            return validOrgs;
        }

        return targetOrgIds;
    }

    /**
     * 执行生成操作
     */
    private void executeGeneration(List<MaterialAssignResult> resultList, String entityId,
                                   Long useOrg, Set<Long> targetOrgIds,
                                   Set<Long> dataIds, String operation) {
        // 查询模板业务信息
        Map<Object, DynamicObject> bizInfoMap = queryBizInfo(entityId, useOrg, dataIds, true);

        // 未查询到业务信息时不处理
        if (bizInfoMap.isEmpty()) {
            return;
        }

        //待新增的行数据列表
        List<DynamicObject> objectsToSave = new ArrayList<>();

        // 保存生成的业务信息与目标组织的关系
        Map<Long, Long> bizInfoIdToOrgIdMap = new HashMap<>();
        // The current user is read once and applied to every clone.
        long currUserId = RequestContext.get().getCurrUserId();

        //为每条业务信息在待生成组织构造业务信息
        for (DynamicObject templateBizInfo : bizInfoMap.values()) {
            DynamicObject masterObj = templateBizInfo.getDynamicObject("masterid");
            String ctrlStrategy = templateBizInfo.getString("ctrlstrategy");

            // Only templates with control strategy "7" are cloned. Each other template gets one
            // "204" record for its material, covering all remaining target organizations.
            if (!"7".equals(ctrlStrategy)) {
                // 记录控制策略不符的失败结果
                resultList.add(new MaterialAssignResult(
                        getHandleType(),
                        "0",
                        entityId,
                        (Long) masterObj.getPkValue(),
                        useOrg,
                        targetOrgIds,
                        "204",
                        operation
                ));
                continue;
            }

            //遍历生成目标组织的业务信息
            for (Long orgId : targetOrgIds) {
                // 数据克隆，视同为生成业务信息操作
                DynamicObject generatedBizInfo = (DynamicObject) cloneUtils.clone(
                        templateBizInfo.getDataEntityType(), templateBizInfo);
                // 复用公共方法，设置数据公共字段值
                MaterialAssignHelper.setPublicAttribute(currUserId,orgId, operation, entityId, generatedBizInfo);
                // For example, two "7" templates and three organizations give six clones, all
                // saved together.
                objectsToSave.add(generatedBizInfo);

                Long masterId = generatedBizInfo.getDynamicObject("masterId").getLong("id");
                // Both maps are keyed by the clone's primary key as it stands after
                // setPublicAttribute. The save-error handler uses them to find each failed row's
                // material and target organization.
                bizInfoIdToMaterialIdMap.put((Long) generatedBizInfo.getPkValue(), masterId);
                bizInfoIdToOrgIdMap.put((Long) generatedBizInfo.getPkValue(), orgId);
            }
        }

        // 保存生成的业务信息
        saveBizInfoObjects(resultList, entityId, useOrg, targetOrgIds,
                objectsToSave, bizInfoIdToOrgIdMap, operation);
    }

    /**
     * 保存业务信息对象
     */
    private void saveBizInfoObjects(List<MaterialAssignResult> resultList, String entityId,
                                    Long useOrg, Set<Long> targetOrgIds,
                                    List<DynamicObject> objectsToSave,
                                    Map<Long, Long> bizInfoIdToOrgIdMap, String operation) {
        // Nothing is saved or recorded when every template failed the control-strategy check.
        if (objectsToSave.isEmpty()) {
            return;
        }

        OperateOption option = OperateOption.create();
        // These operation variables are set as fixed string values for every save from this
        // handler.
        option.setVariableValue("isStrict", "false");
        option.setVariableValue("needlog", "true");
        //执行保存操作
        OperationResult result = OperationServiceHelper.executeOperate("save", entityId,
                objectsToSave.toArray(new DynamicObject[0]), option);

        // 处理保存结果
        if (!result.isSuccess()) {
            // 记录保存失败的结果
            result.getAllErrorOrValidateInfo().forEach(info -> {
                // An error whose primary key matches no clone falls back to material 0 and
                // organization 0.
                Long bizInfoId = Long.valueOf(info.getPkValue().toString());
                Long materialId = bizInfoIdToMaterialIdMap.getOrDefault(bizInfoId, 0L);
                Long orgId = bizInfoIdToOrgIdMap.getOrDefault(bizInfoId, 0L);
                Set<Long> assignOrgIds = new HashSet<>();
                assignOrgIds.add(orgId);

                resultList.add(new MaterialAssignResult(
                        getHandleType(),
                        "0",
                        entityId,
                        materialId,
                        useOrg,
                        assignOrgIds,
                        "299",
                        operation,
                        info.getMessage()
                ));
            });
            // On failure only the error rows are recorded. No success record is added for any
            // clone in this batch.
            return;
        }

        // 提取物料ID集合
        Set<Long> successMaterialIds = new HashSet<>();
        // Material IDs are deduplicated, so two materials cloned into three organizations give two
        // success records, each listing all three organizations.
        objectsToSave.forEach(obj -> {
            successMaterialIds.add(obj.getDynamicObject("masterId")
                    .getLong("id"));
        });

        // 记录成功结果
        for (Long dataId : successMaterialIds) {
            resultList.add(new MaterialAssignResult(
                    getHandleType(),
                    "1",
                    entityId,
                    dataId,
                    useOrg,
                    targetOrgIds,
                    "200",
                    operation
            ));
        }
    }
}
