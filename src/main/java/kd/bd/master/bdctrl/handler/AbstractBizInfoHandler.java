/*
 * Converts a base-data service response into MaterialAssignResult records, and saves such records
 * as log rows. handleBaseDataResponse branches on response.isSuccess(). A failure with no overall
 * error message is read per organization from getResult(). A failure with a message yields one
 * record per data ID that carries the message. Subclasses supply getHandleType and execute, and
 * must fill bizInfoIdToMaterialIdMap before handing over a response, so that per-organization
 * failures, which are keyed by business-info ID, resolve to a material ID. queryBizInfo and
 * saveMaterialAssignResultRecords are thin wrappers over MaterialAssignHelper and LogORM.
 */
package kd.bd.master.bdctrl.handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.master.bdctrl.vo.MaterialAssignResult;
import kd.bd.master.helper.bdctrl.MaterialAssignHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;

/**
 * 抽象业务信息处理器基类，提供公共方法实现
 *
 */
public abstract class AbstractBizInfoHandler implements BizInfoHandler {

    private Log logger = LogFactory.getLog(getClass());

    /**
     * 业务信息ID到物料ID的映射
     */
    protected Map<Long, Long> bizInfoIdToMaterialIdMap = new HashMap<>();

    /**
     * 生成日志时，同一条记录最多包含的组织数量
     */
    private static final int MAX_ORG_COUNT_PER_RECORD = 10;

    /**
     * The subclass's handle type is stamped on every record. On success and on a failure with a
     * message, the same dataIds and orgIds sets are reused for every record.
     */
    @Override
    public List<MaterialAssignResult> handleBaseDataResponse(Long useOrg, String entityId,
                                                             Set<Long> orgIds, Set<Long> dataIds,
                                                             BaseDataResponse response) {

        List<MaterialAssignResult> resultList = new ArrayList<>();
        String handleType = getHandleType();

        if (response.isSuccess()) {
            // 处理成功的情况
            addSuccessResults(resultList, handleType, entityId, dataIds, useOrg, orgIds);
        } else {
            // 处理失败的情况
            addFailResults(resultList, handleType, entityId, dataIds, useOrg, orgIds, response);
        }

        return resultList;
    }

    /**
     * 添加成功结果到结果列表
     */
    protected void addSuccessResults(List<MaterialAssignResult> resultList, String handleType,
                                     String entityId, Set<Long> dataIds, Long useOrg, Set<Long> orgIds) {
        // Only the exact entity ID "bd_material" gets message type "000". Any other entity, for
        // example a business-info entity, gets "100".
        boolean isMaterial = "bd_material".equals(entityId);
        String messageType = isMaterial ? "000" : "100";

        for (Long dataId : dataIds) {
            resultList.add(new MaterialAssignResult(
                    handleType, "1", entityId, dataId,
                    useOrg, orgIds, messageType, ""));
        }
    }

    /**
     * 添加失败结果到结果列表
     */
    protected void addFailResults(List<MaterialAssignResult> resultList, String handleType,
                                  String entityId, Set<Long> dataIds, Long useOrg, Set<Long> orgIds,
                                  BaseDataResponse response) {

        String errorMsg = response.getErrorMsg();

        // A null or empty error message sends the failure to the per-organization branch. In that
        // branch dataIds and orgIds are ignored and only the response's result map is read.
        if (isEmpty(errorMsg)) {
            // 部分成功，部分失败
            addPartialFailResults(resultList, handleType, entityId, useOrg, response);
        } else {
            // 全部失败
            addCompleteFailResults(resultList, handleType, entityId, dataIds, useOrg, orgIds, errorMsg);
        }
    }

    /**
     * 添加部分失败结果
     */
    protected void addPartialFailResults(List<MaterialAssignResult> resultList, String handleType,
                                         String entityId, Long useOrg, BaseDataResponse response) {

        Map<Long, Map<Long, String>> checkAssignRes = response.getResult();

        // A failed response with neither a message nor a result map adds no record at all.
        if (checkAssignRes == null || checkAssignRes.isEmpty()) {
            return;
        }

        for (Map.Entry<Long, Map<Long, String>> entry : checkAssignRes.entrySet()) {
            Long bizInfoId = entry.getKey();
            // Falls back to material ID 0 when the business-info ID was never put into the map by
            // the subclass.
            Long materialId = bizInfoIdToMaterialIdMap.getOrDefault(bizInfoId, 0L);

            for (Map.Entry<Long, String> organinfo : entry.getValue().entrySet()) {
                // Each organization gets its own one-element set. For example, a result of {11:
                // {101: "a", 102: "b"}} yields two records, for orgs {101} and {102}, both
                // carrying the material mapped from 11.
                Set<Long> targetOrgSet = new HashSet<>();
                targetOrgSet.add(organinfo.getKey());

                resultList.add(new MaterialAssignResult(
                        handleType, "0", entityId, materialId,
                        useOrg, targetOrgSet, "199",
                        "", organinfo.getValue()));
            }
        }
    }

    /**
     * 添加完全失败结果
     */
    protected void addCompleteFailResults(List<MaterialAssignResult> resultList, String handleType,
                                          String entityId, Set<Long> dataIds, Long useOrg,
                                          Set<Long> orgIds, String errorMsg) {

        // Every data ID gets the same organization set and the same message. An empty dataIds set
        // adds nothing.
        for (Long dataId : dataIds) {
            resultList.add(new MaterialAssignResult(
                    handleType, "0", entityId, dataId,
                    useOrg, orgIds, "199",
                    "", errorMsg));
        }
    }

    protected boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    /**
     * 查询业务信息
     *
     * @param entityId  实体名称
     * @param useOrg    使用组织
     * @param dataIds   数据ID集合
     * @param forCopy   标识查询结果是否是为了生成业务信息复用
     */
    protected Map<Object, DynamicObject> queryBizInfo(String entityId, Long useOrg, Set<Long> dataIds, boolean forCopy) {
        return MaterialAssignHelper.queryBizInfo(entityId,useOrg, dataIds,forCopy);
    }

    /**
     * 保存物料分配结果日志记录
     * @param resultList  日志记录集合
     * @param batchid  批次ID
     */
    public void saveMaterialAssignResultRecords(List<MaterialAssignResult> resultList, Long batchid) {
        try{
            List<DynamicObject> resultArrays = new ArrayList<>(resultList.size());
            for(MaterialAssignResult materialAssignResult : resultList){
                // MAX_ORG_COUNT_PER_RECORD is passed to toDynamicObjects, which may return several
                // rows for one result. All rows are collected and inserted in a single LogORM
                // call.
                List<DynamicObject> splitResults  = materialAssignResult.toDynamicObjects(batchid,MAX_ORG_COUNT_PER_RECORD);
                resultArrays.addAll(splitResults);
            }
            LogORM logorm = LogORM.create();
            logorm.insert(resultArrays);
        } catch(Exception e) {
            // Any exception from building or inserting the rows is only logged and not rethrown,
            // so the caller's assignment result is unaffected.
            logger.error("记录物料分配结果日志异常：{}",e);
        }

    }
}
