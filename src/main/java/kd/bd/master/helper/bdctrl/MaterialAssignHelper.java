/*
 * Supports assigning materials' business information to other organizations. It queries existing
 * business information, finds organizations that have control strategies, stamps copied data with
 * target organization, creator and status fields, and checks assign and operation permissions. The
 * operation codes "0", "1" and "2" index the parallel OPERATION_PERMS and OPERATION_STATUS lists
 * through operationIndex, so both lists must keep the same length and order. Permission results
 * come back per entity. getEntityName is the only method with state, a per-instance cache of
 * captions.
 */
package kd.bd.master.helper.bdctrl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.master.helper.MasterDataHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 物料分配
 */
public class MaterialAssignHelper {

    /** 分配权限项 */
    private static final String PERM_ASSIGN = "80513208000000ac";
    /** 操作编码 "0" 新增、"1" 提交、"2" 审核 对应的权限项，操作需要其自身及之前的权限 */
    private static final List<String> OPERATION_PERMS = Arrays.asList("new", "submit", "audit");
    /** 操作编码对应的数据状态 */
    private static final List<String> OPERATION_STATUS = Arrays.asList("A", "B", "C");

    /**
     * Caches captions by entity number for the life of this instance; when the form config is
     * missing, the number itself is cached.
     */
    private final Map<String, String> entityNames = new HashMap<>();

    /**
     * 业务对象名称
     */
    public String getEntityName(String entityNumber) {
        return entityNames.computeIfAbsent(entityNumber, n -> {
            FormConfig config = FormMetadataCache.getFormConfig(n);
            return config == null ? n : config.getCaption().getLocaleValue();
        });
    }

    /**
     * 查询使用组织下物料的业务信息，按业务信息主键
     *
     * @param forCopy 标识查询结果是否是为了生成业务信息复用
     */
    public static Map<Object, DynamicObject> queryBizInfo(String entityNumber, Long useOrgId, Set<Long> materialIds,
            boolean forCopy) {
        QFilter[] filters = {new QFilter("masterid", "in", materialIds),
            BaseDataServiceHelper.getBaseDataFilter(entityNumber, useOrgId)};
        Map<Object, DynamicObject> bizInfos = new LinkedHashMap<>();
        // When forCopy is true the field list passed to load is empty; otherwise only id,
        // ctrlstrategy and masterid are requested. The LinkedHashMap keeps the results in load
        // order, keyed by the Long id.
        for (DynamicObject bizInfo : BusinessDataServiceHelper.load(entityNumber, forCopy ? "" : "id,ctrlstrategy,masterid",
                filters)) {
            bizInfos.put(bizInfo.getLong("id"), bizInfo);
        }
        return bizInfos;
    }

    /**
     * 各业务信息允许的创建组织：管控策略中设置了该业务信息的组织
     */
    public static Map<String, List<Long>> getBizInfoCreateOrgList(List<String> bizInfoEntities) {
        Map<String, List<Long>> createOrgs = new HashMap<>();
        for (String entity : bizInfoEntities) {
            List<Long> orgIds = new ArrayList<>();
            // Every strategy row for the entity adds its org, so an org with several rows appears
            // more than once.
            QueryServiceHelper.query("bos_bdctrl_strategy", "org", new QFilter[]{new QFilter("entity", "=", entity)})
                    .forEach(row -> orgIds.add(row.getLong("org")));
            createOrgs.put(entity, orgIds);
        }
        return createOrgs;
    }

    /**
     * 设置数据公共字段值：目标组织、创建人、创建时间、按操作的数据状态和新主键
     */
    public static void setPublicAttribute(long userId, Long targetOrgId, String operation, String entityNumber,
            DynamicObject data) {
        data.set("createorg", targetOrgId);
        data.set("useorg", targetOrgId);
        data.set("creator", userId);
        data.set("createtime", new Date());
        // The status follows the operation code, e.g. "1" gives index 1 and therefore B; an
        // unknown code gives A.
        data.set("status", OPERATION_STATUS.get(operationIndex(operation)));
        // A fresh global id replaces any existing primary key on the data.
        data.set("id", DB.genGlobalLongId());
    }

    /**
     * 各业务信息是否有分配权限（任一组织有分配权限即可）
     */
    public static Map<String, Boolean> checkBizInfoAssignPermission(String appId, long userId,
            List<String> bizInfoEntities) {
        Map<String, Boolean> permissions = new LinkedHashMap<>();
        for (String entity : bizInfoEntities) {
            HasPermOrgResult orgs = PermissionServiceHelper.getAllPermOrgs(userId, appId, entity, PERM_ASSIGN);
            // A null result counts as no permission; otherwise permission for all organizations,
            // or a non-empty organization list, is enough.
            permissions.put(entity, orgs != null && (orgs.hasAllOrgPerm() || !orgs.getHasPermOrgs().isEmpty()));
        }
        return permissions;
    }

    /**
     * 各业务信息在各目标组织缺少的操作权限（每个业务信息都有一项，都有权限时为空）
     */
    public static Map<String, Map<Long, List<String>>> checkBizInfoOperationPermission(String appId, long userId,
            String operation, Set<Long> targetOrgIds, List<String> bizInfoEntities) {
        // Every permission up to and including the operation's own is checked, e.g. code "2"
        // checks new, submit and audit.
        int last = operationIndex(operation);
        Map<String, Map<Long, List<String>>> missing = new HashMap<>();
        for (String entity : bizInfoEntities) {
            Map<Long, List<String>> byOrg = new HashMap<>();
            for (Long orgId : targetOrgIds) {
                List<String> codes = new ArrayList<>();
                for (int i = 0; i <= last; i++) {
                    if (PermissionServiceHelper.checkPermission(userId, "DIM_ORG", orgId, appId, entity,
                            OPERATION_PERMS.get(i)) == 0) {
                        // A missing permission is reported as its index in text form, which
                        // matches the operation codes.
                        codes.add(String.valueOf(i));
                    }
                }
                // Organizations with every permission are left out, so an empty inner map means
                // all target organizations pass.
                if (!codes.isEmpty()) {
                    byOrg.put(orgId, codes);
                }
            }
            missing.put(entity, byOrg);
        }
        return missing;
    }

    /**
     * 各业务信息在各组织的默认管控策略，组织id为文本；没有设置管控策略的组织不在其中
     */
    public static Map<String, Map<String, String>> getBizInfoBdCtrlStrgy(List<Long> orgIds,
            List<String> bizInfoEntities) {
        Map<String, Map<String, String>> strategies = new HashMap<>();
        for (String entity : bizInfoEntities) {
            Map<String, String> byOrg = new HashMap<>();
            QueryServiceHelper.query("bos_bdctrl_strategy", "org,ctrlstrategy", new QFilter[]{
                new QFilter("entity", "=", entity), new QFilter("org", "in", orgIds)})
                    .forEach(row -> byOrg.put(row.getString("org"), row.getString("ctrlstrategy")));
            strategies.put(entity, byOrg);
        }
        return strategies;
    }

    /** 操作编码的序号，未知编码按新增 */
    private static int operationIndex(String operation) {
        // indexOf gives -1 for an unknown or null code, and max raises that to 0.
        return Math.max(0, Arrays.asList("0", "1", "2").indexOf(operation));
    }

    /**
     * 记录操作日志
     */
    public static void saveOperLog(String entityNumber, String opName, String opDesc) {
        MasterDataHelper.saveOperLog(entityNumber, opName, opDesc);
    }
}
