/*
 * Validates generating business info from the user's organization into target organizations in two
 * steps: operation permission per target organization, then a comparison of control strategies.
 * Permission failures go into the caller's map first. Their organizations are then left out of the
 * strategy comparison for the same business info. Strategy failures are written as codes into a
 * second caller-supplied map, together with the mismatching target organization ids.
 */
package kd.bd.master.bdctrl.validator;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.master.helper.bdctrl.MaterialAssignHelper;
import kd.bos.context.RequestContext;

/**
 * 业务信息检查器
 * 校验用户所在组织与分配目标组织的业务信息生效授权策略是否匹配与权限
 **/
public class MaterialGenerateBizInfoValidator {
    private long useOrg;
    private String operation;
    private Set<Long> targetOrgList;
    private List<String> bizInfoList;

    public MaterialGenerateBizInfoValidator(long useOrg, String operation, Set<Long> targetOrgList, List<String> bizInfoList) {
        this.useOrg = useOrg;
        this.operation = operation;
        this.targetOrgList = targetOrgList;
        this.bizInfoList = bizInfoList;
    }

    /**
     * Both maps are filled in place and nothing is returned; keys the helper also returns
     * overwrite the caller's existing entries.
     */
    public void validate(Map<String, String> bdCtrlStrgyErrorInfoMap, Map<String, Map<Long, List<String>>> permissonErrorInfoMap) {

        String appId = "basedata";
        long currUserId = RequestContext.get().getCurrUserId();
        List<Long> useOrgs = new ArrayList<>(1);
        useOrgs.add(useOrg);

        permissonErrorInfoMap.putAll(MaterialAssignHelper.checkBizInfoOperationPermission(appId, currUserId, operation, targetOrgList, bizInfoList));

        // Reduces each business info to its denied organization ids, e.g. {"a": {5: [...], 9:
        // [...]}} becomes {"a": [5, 9]}; it reads the caller's whole map, so entries present
        // before this call count too.
        Map<String, List<Long>> errorTargetOrgs = new HashMap<>();
        for (Map.Entry<String, Map<Long, List<String>>> entry : permissonErrorInfoMap.entrySet()) {
            Map<Long, List<String>> noPermissonMap = entry.getValue();
            List<Long> noPermisssonOrgs = new ArrayList<>();
            for (Map.Entry<Long, List<String>> noPermissonInfo : noPermissonMap.entrySet()) {
                Long noPermissonOrgId = noPermissonInfo.getKey();
                noPermisssonOrgs.add(noPermissonOrgId);
            }
            errorTargetOrgs.put(entry.getKey(), noPermisssonOrgs);
        }

        for (String entityNumber : this.bizInfoList) {
            List<String> errorTargetOrgIds = new ArrayList<>();
            //判断业务信息是否允许指定组织分配当前组织的业务信息，不允许即认为不能生成到分配目标组织
            List<Long> targetOrgs = new ArrayList<>(targetOrgList);
            targetOrgs.removeAll(errorTargetOrgs.get(entityNumber));
            Map<String, Map<String, String>> assginOrgBdCtrlStrgyMap = MaterialAssignHelper.getBizInfoBdCtrlStrgy(useOrgs, this.bizInfoList);
            Map<String, Map<String, String>> targetOrgBdCtrlStrgyMap = MaterialAssignHelper.getBizInfoBdCtrlStrgy(targetOrgs, this.bizInfoList);
            String assginOrgCtrlStrgy = assginOrgBdCtrlStrgyMap.get(entityNumber).get(String.valueOf(this.useOrg));
            // Any strategy other than "7" for the user's organization marks the business info with
            // "202", and no targets are compared.
            if (!"7".equals(assginOrgCtrlStrgy)) {
                bdCtrlStrgyErrorInfoMap.put(entityNumber, "202");
            } else {
                Map<String, String> targetOrgCtrlStrgyMap = targetOrgBdCtrlStrgyMap.get(entityNumber);
                // Each remaining target whose strategy differs from the user organization's sets
                // code "203" and records its id; e.g. targets {"5": "7", "9": "2"} record only
                // "9".
                for (Map.Entry<String, String> targetOrgEntry : targetOrgCtrlStrgyMap.entrySet()) {
                    String targetOrgCtrlStrgy = targetOrgEntry.getValue();
                    if (!assginOrgCtrlStrgy.equals(targetOrgCtrlStrgy)) {
                        bdCtrlStrgyErrorInfoMap.put(entityNumber, "203");
                        errorTargetOrgIds.add(targetOrgEntry.getKey());
                    }
                }
                if (!errorTargetOrgIds.isEmpty()) {
                    // Stored under the business info key plus "_ERROR_TARGETORGID" as a JSON array
                    // of id strings, e.g. ["9"].
                    bdCtrlStrgyErrorInfoMap.put(entityNumber + "_ERROR_TARGETORGID", JSON.toJSONString(errorTargetOrgIds));
                }
            }
        }
    }
}
