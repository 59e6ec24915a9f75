/*
 * Runs the material component query as a background task. execute reads raw inputs from the param
 * map, buildQueryParam turns them into a CompQueryParam, and MaterialCompQueryService.query runs
 * with feedbackProgress as its progress callback. The rows are serialized to JSON and sent back
 * through feedbackCustomdata together with a success flag or an error message. The finally block
 * also releases the CompQueryRateLimiter entry named by rateLimitId and rateLimitUserId, whether
 * the query succeeds or fails.
 */
package kd.bd.master.compquery;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;

/**
 * 物料组件查询的计划任务入口类。
 *
 * <p>计划任务后台执行查询。任务执行完毕后将结果写入 customData 供前台取回。
 *
 * <p>customData 中的入参字段及类型说明：<br>
 * Key                      类型                                     说明<br>
 * createOrgId              Long                                    主组织<br>
 * materialIds              List&lt;Long&gt;                        指定物料 ID 列表（可选）<br>
 * materialFromId           Long                                    物料起（按ID，可选）<br>
 * materialToId             Long                                    物料止（按ID，可选）<br>
 * materialFromNumber       String                                  物料编码起（可选）<br>
 * materialToNumber         String                                  物料编码止（可选）<br>
 * useOrgIds                List&lt;Long&gt;                        使用组织（可选）<br>
 * filterMethods            List&lt;String&gt;                      查询方法多选（可选）<br>
 * selectedBizEntities      List&lt;String&gt;                      业务实体多选（可选）<br>
 * rateLimitId              String                                  限流标识符（可选，未传则不释放限流占用）<br>
 * rateLimitUserId          Long                                    限流用户 ID（可选，默认 0）<br>
 * <br>
 * 结果写入 customData 的字段：<br>
 * isSuccess                Boolean                                 是否执行成功<br>
 * result                   String                                  JSON 序列化的查询结果列表<br>
 * errorMsg                 String                                  失败时的错误信息<br>
 *
 */
public class MaterialCompQueryTask extends AbstractTask {


    private static final Log LOGGER = LogFactory.getLog(MaterialCompQueryTask.class);

    // region customData Key

    /** 主组织 ID key */
    static final String K_CREATE_ORG_ID = "createOrgId";
    /** 指定物料 ID 列表 key */
    static final String K_MATERIAL_IDS = "materialIds";
    /** 物料起（按ID）key */
    static final String K_MATERIAL_FROM_ID = "materialFromId";
    /** 物料止（按ID）key */
    static final String K_MATERIAL_TO_ID = "materialToId";
    /** 物料编码起（按编码字符串） key */
    static final String K_MATERIAL_FROM_NUMBER = "materialFromNumber";
    /** 物料编码止（按编码字符串） key */
    static final String K_MATERIAL_TO_NUMBER = "materialToNumber";
    /** 使用组织 ID 列表 key */
    static final String K_USE_ORG_IDS = "useOrgIds";
    /** 查询方法多选集合 key */
    static final String K_FILTER_METHODS = "filterMethods";
    /** 业务实体多选集合 key */
    static final String K_SELECTED_BIZ_ENTITIES = "selectedBizEntities";
    /** 限流标识符 key */
    static final String K_RATE_LIMIT_ID = "rateLimitId";
    /** 限流用户 ID key */
    static final String K_RATE_LIMIT_USER_ID = "rateLimitUserId";
    /** 是否执行成功 key（输出） */
    static final String K_IS_SUCCESS = "isSuccess";
    /** 查询结果 JSON key（输出） */
    static final String K_RESULT = "result";
    /** 错误信息 key（输出） */
    static final String K_ERROR_MSG = "errorMsg";
    // endregion

    /**
     * 执行物料组件查询任务，结果写入 customData 供前台取回。
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> param) throws KDException {

        // Output map that becomes customData. Whichever branch ends the query fills isSuccess,
        // plus result or errorMsg, and the finally block sends it.
        Map<String, Object> result = new HashMap<>(4);
        // The rate-limit values are read before the try so the finally block can use them. A
        // missing rateLimitId stays null, and CompQueryRateLimiter.release then returns at once,
        // so any registered entry is left to its cache timeout.
        String rateLimitId = param.get(K_RATE_LIMIT_ID) != null ? param.get(K_RATE_LIMIT_ID).toString() : null;
        // A missing user id defaults to 0. Any other value is parsed from its text, so 42 and "42"
        // both give 42L.
        long rateLimitUserId = param.get(K_RATE_LIMIT_USER_ID) != null
                ? Long.parseLong(param.get(K_RATE_LIMIT_USER_ID).toString()) : 0L;
        try {
            CompQueryParam queryParam = buildQueryParam(param);
            MaterialCompQueryService service = new MaterialCompQueryService();
            // The method reference lets the service report progress through this task while the
            // query runs.
            List<CompQueryResultRow> rows = service.query(queryParam, this::feedbackProgress);
            LOGGER.info("MaterialCompQueryTask.execute: query finished, rows={}", rows == null ? 0 : rows.size());
            result.put(K_IS_SUCCESS, true);
            // A null row list is serialized as an empty list, so the front end gets "[]" instead
            // of "null".
            result.put(K_RESULT, JSON.toJSONString(rows == null ? new ArrayList<>() : rows));
            // Returning inside the try still runs finally, which releases the limiter entry and
            // sends the map.
            return;
        } catch (KDBizException e) {
            LOGGER.error("MaterialCompQueryTask.execute KDBizException", e);
            result.put(K_IS_SUCCESS, false);
            result.put(K_ERROR_MSG, e.getMessage());
            return;
        } catch (Throwable e) {
            LOGGER.error("MaterialCompQueryTask.execute Throwable", e);
            result.put(K_IS_SUCCESS, false);
            // An exception created without a message falls back to its simple class name, so
            // errorMsg is not null in this branch.
            result.put(K_ERROR_MSG, e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
        } finally {
            // 无论成功/失败均释放并发占用，防止计数残留
            CompQueryRateLimiter.release(rateLimitId, rateLimitUserId);
            // Fallback for the case where no branch recorded an outcome, for example a catch block
            // failing before its put, so the front end always receives isSuccess.
            if (!result.containsKey(K_IS_SUCCESS)) {
                result.put(K_IS_SUCCESS, false);
                result.put(K_ERROR_MSG, "unknown error");
            }
            // Sent last, after the release and the fallback, so the map the front end reads is
            // final.
            feedbackCustomdata(result);
        }
    }

    /**
     * 将 customData Map 转换为 {@link CompQueryParam}。
     */
    private CompQueryParam buildQueryParam(Map<String, Object> param) {
        // Every input is optional. An absent key, or a list key whose value is not a List, leaves
        // the matching CompQueryParam field unset.
        CompQueryParam queryParam = new CompQueryParam();

        Object createOrgId = param.get(K_CREATE_ORG_ID);
        if (createOrgId != null) {
            queryParam.setCreateOrgId(toLong(createOrgId));
        }

        Object materialIds = param.get(K_MATERIAL_IDS);
        if (materialIds instanceof List) {
            List<Object> rawList = (List<Object>) materialIds;
            List<Long> longList = new ArrayList<>(rawList.size());
            for (Object id : rawList) {
                // Element order and duplicates are kept here, and null elements become null
                // entries, unlike useOrgIds below.
                longList.add(toLong(id));
            }
            queryParam.setMaterialIds(longList);
        }

        Object materialFromId = param.get(K_MATERIAL_FROM_ID);
        if (materialFromId != null) {
            queryParam.setMaterialFromId(toLong(materialFromId));
        }

        Object materialToId = param.get(K_MATERIAL_TO_ID);
        if (materialToId != null) {
            queryParam.setMaterialToId(toLong(materialToId));
        }

        Object materialFromNumber = param.get(K_MATERIAL_FROM_NUMBER);
        if (materialFromNumber != null) {
            queryParam.setMaterialFromNumber(materialFromNumber.toString());
        }

        Object materialToNumber = param.get(K_MATERIAL_TO_NUMBER);
        if (materialToNumber != null) {
            queryParam.setMaterialToNumber(materialToNumber.toString());
        }

        Object useOrgIds = param.get(K_USE_ORG_IDS);
        if (useOrgIds instanceof List) {
            List<Object> rawList = (List<Object>) useOrgIds;
            // A HashSet drops duplicates and does not keep order, so [10, 10, 20] becomes {10,
            // 20}.
            Set<Long> orgIdSet = new HashSet<>(rawList.size());
            for (Object id : rawList) {
                orgIdSet.add(toLong(id));
            }
            queryParam.setUseOrgIds(orgIdSet);
        }

        // 查询方法多选：前台传值为字符串列表，忽略空元素，结果为空则不设置
        Object filterMethods = param.get(K_FILTER_METHODS);
        if (filterMethods instanceof List) {
            List<Object> rawList = (List<Object>) filterMethods;
            // LinkedHashSet keeps first-seen order while dropping duplicates, so ["A", null, "A",
            // "B"] gives {"A", "B"}.
            Set<String> methodSet = new LinkedHashSet<>(rawList.size());
            for (Object item : rawList) {
                if (item != null) {
                    methodSet.add(item.toString());
                }
            }
            if (!methodSet.isEmpty()) {
                queryParam.setFilterMethods(methodSet);
            }
        }

        // 业务实体：前台传值为字符串列表，未传时不设置
        Object selectedBizEntities = param.get(K_SELECTED_BIZ_ENTITIES);
        if (selectedBizEntities instanceof List) {
            List<?> rawList = (List<?>) selectedBizEntities;
            List<String> strList = new ArrayList<>(rawList.size());
            for (Object item : rawList) {
                // Unlike filterMethods, null elements are kept and an empty list is still set, so
                // an empty selection differs from an absent key.
                strList.add(item == null ? null : item.toString());
            }
            queryParam.setSelectedBizEntities(strList);
        }

        return queryParam;
    }

    private boolean parseBoolean(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj instanceof Boolean) {
            return (Boolean) obj;
        }
        return Boolean.parseBoolean(obj.toString());
    }

    /**
     * Long values are returned as they are and null stays null. Anything else goes through its
     * text, so Integer 7 or "7" become 7L. Non-numeric text throws NumberFormatException, which
     * execute records as a failure.
     */
    private Long toLong(Object obj) {
        if (obj == null) {
            return null;
        }
        if (obj instanceof Long) {
            return (Long) obj;
        }
        return Long.valueOf(obj.toString());
    }
}
