/*
 * Runs a scheduled job that assigns materials to organizations for a chosen list of business-info
 * entities, and reports back to the client through the task's custom feedback data. execute
 * validates the parameter map first. It then gathers org and data ids, either straight from the
 * map or from the rows selected in two open list pages. A handler chosen by handletype does the
 * assignment, the per-item results are saved under the batch id, and batchId is fed back with
 * isSucess true. Validation failures and KDBizException instead feed back isSucess false with a
 * serialized BaseDataResponse, and closedCallBack reads this feedback to open the result form for
 * a successful batch.
 */
package kd.bd.master.bdctrl.task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.master.bdctrl.handler.AbstractBizInfoHandler;
import kd.bd.master.bdctrl.handler.BizInfoHandlerFactory;
import kd.bd.master.bdctrl.vo.MaterialAssignResult;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

/**
 *
 * @description 编码物料大数据量分配实体任务
 */
public class MaterialBizInfoLargeAssignmentTask extends AbstractTask implements ICloseCallBack {

    private final static Log LOGGER = LogFactory.getLog(MaterialBizInfoLargeAssignmentTask.class);

    private static final String SYSTEM_TYPE = "bd-master-formplugin";

    /**
     * Keys into the task parameter map; the two page-id keys hold ids of list views that must
     * still be open in the current session.
     */
    private static final String K_ASSIGN_ORG = "assignOrgId";

    private static final String K_APP_ID = "appId";

    private static final String K_HANDLETYPE = "handletype";

    private static final String K_DATA_PAGE_ID = "dataListPageId";

    private static final String K_ORG_PAGE_ID = "orgListPageId";

    private static final String K_BIZINFOLIST = "bizInfoList";

    private static final String K_OPERATION = "operation";

    private static final String K_ISFROMUNASSIGNQUERY = "isFromUnassignQuery";

    private static final String K_ORGIDS = "orgIds";

    private static final String K_DATAIDS = "dataIds";


    @Override
    public void execute(RequestContext requestContext, Map<String, Object> param) throws KDException {

        // The checks cover the page ids, assignOrgId, appId and bizInfoList; a failed check has
        // already been logged, so only a generic localized error is fed back.
        if (!this.taskParamValidate(param)) {
            errorNotification(new BaseDataResponse(false,
                    ResManager.loadKDString("分配任务执行失败，请联系管理员。", "MaterialBizInfoLargeAssignmentTask_0", SYSTEM_TYPE, new Object[0])));
            return;
        }

        try {

            final Long assignOrgId = Long.valueOf(param.get(K_ASSIGN_ORG).toString());
            final String appId = param.get(K_APP_ID).toString();
            Set<Long> orgIds, dataIds;
            // The flag is tested only for presence, so any non-null value, even false, takes this
            // path; the caller must then have put collections of Long under orgIds and dataIds.
            if (param.get(K_ISFROMUNASSIGNQUERY) != null) {
                orgIds = new HashSet<>((Collection<Long>) param.get(K_ORGIDS));
                dataIds = new HashSet<>((Collection<Long>) param.get(K_DATAIDS));
            } else {
                // Otherwise the ids come from the rows selected in the org and data list pages,
                // which validation found open a moment earlier.
                orgIds = this.getPks(param, K_ORG_PAGE_ID);
                dataIds = this.getPks(param, K_DATA_PAGE_ID);
            }
            final String operation = param.get(K_OPERATION).toString();
            final String handletype = param.get(K_HANDLETYPE).toString();
            // batchId must be a Long; if it is absent or of another type, the cast or unboxing
            // throws an exception that the KDBizException catch below does not handle.
            final long batchId = (Long) param.get("batchId");
            final List<String> bizInfoList = (List<String>) param.get(K_BIZINFOLIST);
            LOGGER.info("分配任务执行开始, batchId: {}, dataIds数量: {}, orgIds数量: {}", batchId, dataIds.size(), orgIds.size());

            final AbstractBizInfoHandler handler = BizInfoHandlerFactory.getHandler(handletype);
            // The handler registered for handletype does the actual assignment; its results are
            // copied into a new list before being saved.
            final List<MaterialAssignResult> results = new ArrayList<>(handler.execute(assignOrgId, orgIds, dataIds, bizInfoList, operation, appId));
            Map<String, Object> result = new HashMap<>(16);
            // 保存批量操作纪录
            handler.saveMaterialAssignResultRecords(results,batchId);
            // closedCallBack and the task click read back these two keys, spelled exactly as here,
            // to open the result form for this batch.
            result.put("batchId",batchId);
            result.put("isSucess", true);
            this.feedbackCustomdata(result);
        } catch (KDBizException e) {
            LOGGER.error(e);
            this.errorNotification(new BaseDataResponse(false,
                    ResManager.loadKDString("分配任务执行失败，请联系管理员。", "MaterialBizInfoLargeAssignmentTask_9", SYSTEM_TYPE, new Object[0])));
        }
    }

    /**
     * Looks up the list page by id without plugins and collects the primary keys of the rows
     * selected in its billlistap control. Each key is parsed from its string form, so it must
     * print as a decimal long. Duplicate keys collapse into one entry.
     */
    private Set<Long> getPks(Map<String, Object> param, String key) {

        IFormView view = SessionManager.getCurrent().getViewNoPlugin(param.get(key).toString());
        BillList billList = (BillList) view.getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        Set<Long> pks = new HashSet<Long>(rows.size());
        rows.forEach(e -> {
            pks.add(Long.valueOf(e.getPrimaryKeyValue().toString()));
        });
        return pks;
    }


    /**
     * The response goes in as a JSON string next to isSucess false, so readers that check isSucess
     * skip the result form.
     */
    private void errorNotification(BaseDataResponse results) {

        Map<String, Object> result = new HashMap<>(16);
        result.put("response", SerializationUtils.toJsonString(results));
        result.put("isSucess", false);
        this.feedbackCustomdata(result);
    }


    /**
     * Returns false at the first failed check, logging a localized KDBizException instead of
     * throwing it. Page checks run only when isFromUnassignQuery is absent: first the data page id
     * must be non-blank and its view open, then the same for the org page. assignOrgId, appId and
     * bizInfoList must be non-blank in every case.
     */
    private boolean taskParamValidate(Map<String, Object> param) {

        Object isFromUnassignQuery = param.get(K_ISFROMUNASSIGNQUERY);
        Object dataPageId = param.get(K_DATA_PAGE_ID);
        if (isFromUnassignQuery == null) {
            if (StringUtils.isBlank(dataPageId)) {
                LOGGER.error(new KDBizException(
                        ResManager.loadKDString("数据页面ID不存在。", "MaterialBizInfoLargeAssignmentTask_1", SYSTEM_TYPE, new Object[0])));
                return false;
            }
            IFormView dataPageView = SessionManager.getCurrent().getViewNoPlugin(dataPageId.toString());
            if (null == dataPageView) {
                LOGGER.error(new KDBizException(
                        ResManager.loadKDString("数据页面已关闭。", "MaterialBizInfoLargeAssignmentTask_2", SYSTEM_TYPE, new Object[0])));
                return false;
            }
            Object orgPageId = param.get(K_ORG_PAGE_ID);
            // A blank id short-circuits the condition, so no lookup is done with it.
            if (StringUtils.isBlank(orgPageId) || null == SessionManager.getCurrent().getViewNoPlugin(param.get(K_ORG_PAGE_ID).toString())) {
                KDBizException exception = new KDBizException(
                        ResManager.loadKDString("组织页面已关闭。", "MaterialBizInfoLargeAssignmentTask_3", SYSTEM_TYPE, new Object[0]));
                LOGGER.error(exception);
                return false;
            }
        }
        if (StringUtils.isBlank(param.get(K_ASSIGN_ORG))) {
            LOGGER.error(new KDBizException(
                    ResManager.loadKDString("分配组织不存在。", "MaterialBizInfoLargeAssignmentTask_4", SYSTEM_TYPE, new Object[0])));
            return false;
        }
        if (StringUtils.isBlank(param.get(K_APP_ID))) {
            LOGGER.error(new KDBizException(
                    ResManager.loadKDString("应用ID不存在。", "MaterialBizInfoLargeAssignmentTask_5", SYSTEM_TYPE, new Object[0])));
            return false;
        }
        if (StringUtils.isBlank(param.get(K_BIZINFOLIST))) {
            LOGGER.error(new KDBizException(
                    ResManager.loadKDString("实体不存在。", "MaterialBizInfoLargeAssignmentTask_6", SYSTEM_TYPE, new Object[0])));
            return false;
        }
        return true;
    }

    /**
     * Opens the operation result form only after the task has ended and left non-blank data. That
     * data must be a JSON map carrying batchId and isSucess true.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        IFormView view = e.getView();
        Object returnData = e.getReturnData();
        if (returnData == null) {
            return;
        }
        if (returnData instanceof Map) {
            Map<String, Object> result = (Map<String, Object>) returnData;
            // The return map carries the task state as a TaskInfo JSON string under taskinfo; the
            // result form is considered only once that task has ended.
            String taskInfoStr = (String) result.get("taskinfo");
            if (StringUtils.isNotEmpty(taskInfoStr)) {
                TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                if (taskInfo.isTaskEnd()) {
                    String data = taskInfo.getData();
                    if (!StringUtils.isBlank(data)) {
                        Map<String, Object> params = SerializationUtils.fromJsonString(data, Map.class);
                        // Boolean.TRUE.equals treats a missing or non-boolean isSucess as failure,
                        // so the feedback from errorNotification stops here.
                        if (!Boolean.TRUE.equals(params.get("isSucess"))) {
                            return;
                        }
                        FormShowParameter parameter = new FormShowParameter();
                        parameter.getOpenStyle().setShowType(ShowType.Modal);
                        parameter.setFormId("bd_showoperationresult");
                        parameter.setCustomParam("batchId",params.get("batchId"));
                        view.showForm(parameter);
                    }
                }
            }
        }
    }


}
