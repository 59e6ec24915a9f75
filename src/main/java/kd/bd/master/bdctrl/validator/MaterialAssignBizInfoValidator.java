/*
 * Checks whether the current user, under app "basedata", may assign each listed business info, and
 * reports the ones that are denied.
 */
package kd.bd.master.bdctrl.validator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.master.helper.bdctrl.MaterialAssignHelper;
import kd.bos.context.RequestContext;

/**
 * 业务信息检查器
 **/
public class MaterialAssignBizInfoValidator {
    private List<String> bizInfoList;

    public MaterialAssignBizInfoValidator(List<String> bizInfoList) {
        this.bizInfoList = bizInfoList;
    }

    /**
     * Gets a permission flag per key from MaterialAssignHelper and maps each denied key to code
     * "101"; permitted keys are left out, so an empty map means no denial was reported.
     */
    public Map<String, String> validate() {
        Map<String, String> errorInfoMap = new HashMap<>();

        String appId = "basedata";
        long currUserId = RequestContext.get().getCurrUserId();
        Map<String, Boolean> bizInfoAssignPermission = MaterialAssignHelper.checkBizInfoAssignPermission(appId, currUserId, bizInfoList);

        for (Map.Entry<String, Boolean> entry : bizInfoAssignPermission.entrySet()) {
            boolean hasPerssion = entry.getValue();
            String key = entry.getKey();

            if (!hasPerssion) {
                // 无分配权限
                errorInfoMap.put(key, "101");
            }
        }
        return errorInfoMap;
    }
}
