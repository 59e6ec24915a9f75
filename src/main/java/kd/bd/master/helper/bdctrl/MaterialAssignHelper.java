package kd.bd.master.helper.bdctrl;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.master.helper.MasterDataHelper;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 物料分配
 */
public class MaterialAssignHelper {

    /**
     * 业务对象名称
     */
    public String getEntityName(String entityNumber) {
        throw new UnsupportedOperationException();
    }

    /**
     * 查询使用组织下物料的业务信息，按业务信息主键
     *
     * @param forCopy 标识查询结果是否是为了生成业务信息复用
     */
    public static Map<Object, DynamicObject> queryBizInfo(String entityNumber, Long useOrgId, Set<Long> materialIds,
            boolean forCopy) {
        throw new UnsupportedOperationException();
    }

    /**
     * 各业务信息允许的创建组织
     */
    public static Map<String, List<Long>> getBizInfoCreateOrgList(List<String> bizInfoEntities) {
        throw new UnsupportedOperationException();
    }

    /**
     * 设置数据公共字段值
     */
    public static void setPublicAttribute(long userId, Long targetOrgId, String operation, String entityNumber,
            DynamicObject data) {
        throw new UnsupportedOperationException();
    }

    /**
     * 各业务信息是否有分配权限
     */
    public static Map<String, Boolean> checkBizInfoAssignPermission(String appId, long userId,
            List<String> bizInfoEntities) {
        throw new UnsupportedOperationException();
    }

    /**
     * 各业务信息在各目标组织缺少的操作权限
     */
    public static Map<String, Map<Long, List<String>>> checkBizInfoOperationPermission(String appId, long userId,
            String operation, Set<Long> targetOrgIds, List<String> bizInfoEntities) {
        throw new UnsupportedOperationException();
    }

    /**
     * 各业务信息在各组织的默认管控策略
     */
    public static Map<String, Map<String, String>> getBizInfoBdCtrlStrgy(List<Long> orgIds,
            List<String> bizInfoEntities) {
        throw new UnsupportedOperationException();
    }

    /**
     * 记录操作日志
     */
    public static void saveOperLog(String entityNumber, String opName, String opDesc) {
        MasterDataHelper.saveOperLog(entityNumber, opName, opDesc);
    }
}
