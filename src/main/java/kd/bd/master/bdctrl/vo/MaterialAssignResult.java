/*
 * Holds one outcome of a material assignment or generation step and converts it to and from
 * records of entity "bd_material_assign_result". It can be built from values directly or from a
 * query Row, where the target organization ids arrive as a JSON string. For output,
 * toDynamicObjects splits the target organizations into records of at most maxOrgCount ids each.
 * Those records share the batch id, timestamp and user name, and every other field is copied to
 * each of them unchanged.
 */
package kd.bd.master.bdctrl.vo;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 物料分配生成结果
 **/
public class MaterialAssignResult implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 生成处理器类型
     */
    private String handlerType;
    /**
     * 处理状态
     */
    private String status;

    /**
     * 实体ID
     */
    private String entityId;
    /**
     * 数据ID
     */
    private Long dataId;

    /**
     * 用户所在业务组织id
     */
    private Long useOrgId;
    /**
     * 分配目标组织Id集合
     */
    private Set<Long> targetOrgIds;

    /**
     * 消息类型
     */
    private String messageType;

    /**
     * 错误信息
     */
    private String errorInfo;
    /**
     * 操作类型
     */
    private String operation;

    /**
     * Leaves errorInfo null.
     */
    public MaterialAssignResult(String handlerType, String status, String entityId, Long dataId, Long useOrgId, Set<Long> targetOrgIds, String messageType, String operation) {
        this.handlerType = handlerType;
        this.status = status;
        this.entityId = entityId;
        this.dataId = dataId;
        this.useOrgId = useOrgId;
        // The caller's set is stored by reference, so later changes to it show in this result and
        // in records built from it.
        this.targetOrgIds = targetOrgIds;
        this.messageType = messageType;
        this.operation = operation;
    }

    public MaterialAssignResult(String handlerType, String status, String entityId, Long dataId, Long useOrgId, Set<Long> targetOrgIds, String messageType, String operation, String errorInfo) {
        this.handlerType = handlerType;
        this.status = status;
        this.entityId = entityId;
        this.dataId = dataId;
        this.useOrgId = useOrgId;
        this.targetOrgIds = targetOrgIds;
        this.messageType = messageType;
        this.errorInfo = errorInfo;
        this.operation = operation;
    }

    public MaterialAssignResult(Row row) {
        this.handlerType = row.getString("handlertype");
        this.status = row.getString("status");
        this.entityId = row.getString("entityid");
        this.dataId = row.getLong("dataid");
        this.useOrgId = row.getLong("useorgid");
        // "targetorgidstr" holds a JSON array; each element goes through its string form, so
        // numbers and numeric strings both become Long, e.g. [101,"102"] gives {101, 102}.
        Set parsedTargetOrgIds = JSON.parseObject(row.getString("targetorgidstr"), Set.class);
        Set<Long> targetorgIdSet = new HashSet<>();
        for (Object targetorgid : parsedTargetOrgIds) {
            targetorgIdSet.add(Long.parseLong(targetorgid.toString()));
        }
        this.targetOrgIds = targetorgIdSet;
        this.messageType = row.getString("messagetype");
        this.operation = row.getString("operation");
        this.errorInfo = row.getString("errorinfo");
    }

    public String getHandlerType() {
        return handlerType;
    }

    public String getStatus() {
        return status;
    }

    public String getEntityId() {
        return entityId;
    }


    public Long getDataId() {
        return dataId;
    }

    public Long getUseOrgId() {
        return useOrgId;
    }

    public Set<Long> getTargetOrgIds() {
        return targetOrgIds;
    }

    public String getMessageType() {
        return messageType;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public String getOperation() {
        return operation;
    }

    /**
     * Puts all target organizations into one record, stamped with the current time and the current
     * user's name.
     */
    public DynamicObject toDynamicObject(Long batchid) {
        return buildDynamicObject(batchid, this.targetOrgIds, new Timestamp(System.currentTimeMillis()), RequestContext.get().getUserName());
    }

    /**
     * 将当前结果转换为DynamicObject列表（按maxOrgCount分批）
     *
     * @param maxOrgCount 每条记录最多包含的组织数
     * @return DynamicObject列表
     */
    public List<DynamicObject> toDynamicObjects(Long batchid, int maxOrgCount) {
        // A set no larger than maxOrgCount becomes a single record through toDynamicObject.
        if (targetOrgIds.size() <= maxOrgCount) {
            List<DynamicObject> list = new ArrayList<>(1);
            list.add(toDynamicObject(batchid));
            return list;
        }

        // 按 maxOrgCount 分批
        int totalChunks = (targetOrgIds.size() + maxOrgCount - 1) / maxOrgCount;
        List<DynamicObject> results = new ArrayList<>(totalChunks);
        // Read once so that every chunk record carries the same time and user.
        Timestamp now = new Timestamp(System.currentTimeMillis());
        String userName = RequestContext.get().getUserName();

        Set<Long> currentChunk = new HashSet<>(maxOrgCount);
        // Which ids share a record follows the set's iteration order; a full chunk is passed on
        // and replaced by a new set, so no two records share one set.
        for (Long orgId : targetOrgIds) {
            currentChunk.add(orgId);
            if (currentChunk.size() >= maxOrgCount) {
                results.add(buildDynamicObject(batchid, currentChunk, now, userName));
                currentChunk = new HashSet<>(maxOrgCount);
            }
        }
        // 处理剩余的组织
        if (!currentChunk.isEmpty()) {
            results.add(buildDynamicObject(batchid, currentChunk, now, userName));
        }
        return results;
    }

    /**
     * Fills every field of the result entity; targetorgidstr gets the chunk as JSON, the same form
     * the Row constructor parses back.
     */
    private DynamicObject buildDynamicObject(Long batchid, Set<Long> orgChunk, Timestamp now, String userName) {
        DynamicObject dynamicObject = new DynamicObject(MetadataServiceHelper.getDataEntityType("bd_material_assign_result"));
        dynamicObject.set("batchid", batchid);
        dynamicObject.set("handlertype", this.handlerType);
        dynamicObject.set("status", this.status);
        dynamicObject.set("entityid", this.entityId);
        dynamicObject.set("dataid", this.dataId);
        dynamicObject.set("useorgid", this.useOrgId);
        dynamicObject.set("targetorgidstr", JSON.toJSONString(orgChunk));
        dynamicObject.set("messagetype", this.messageType);
        dynamicObject.set("errorinfo", this.errorInfo);
        dynamicObject.set("operation", this.operation);
        dynamicObject.set("opdate", now);
        dynamicObject.set("username", userName);
        return dynamicObject;
    }
}
