/*
 * Assigns the base data rows selected on a calling list page to the organizations selected in this
 * page's list, and can start material business-info handling afterwards. The data ids come from
 * the calling page's selection and from a JSON parameter, and are cached in dataIds after the
 * first read. A click on the OK button is checked against data rules in beforeClick and then
 * handled in click. Tree data goes through a confirm dialog, and confirmCallBack re-enters
 * executeAssign. The page cache key assignBizInfoList tracks the ticked business-info fields, and
 * it decides whether the finished assignment starts a background job or shows the result form.
 */
package kd.bd.master.bdctrl;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bd.master.bdctrl.handler.DefaultResponseHandler;
import kd.bd.master.bdctrl.task.MaterialBizInfoLargeAssignmentTask;
import kd.bd.master.bdctrl.vo.MaterialAssignResult;
import kd.bd.master.helper.GenerateMaterialBizInfoHelper;
import kd.bd.master.helper.bdctrl.MaterialAssignHelper;
import kd.bos.algo.DataSet;
import kd.bos.bd.common.BaseDataCommon;
import kd.bos.bd.log.enums.BDCtrlOperateSource;
import kd.bos.bd.log.helper.BDCtrlLogHelper;
import kd.bos.bd.service.AssignService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.service.BaseDataCustomService;
import kd.bos.bd.service.TreeBaseDataCommonService;
import kd.bos.bd.validator.BaseDataAssignValidator;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.bdctrl.helper.BaseDataAssignServiceHelper;
import kd.bos.form.plugin.bdctrl.helper.PermissionValidatorHelper;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListCache;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

public class MaterialAssignWithOrgListPlugin extends AbstractListPlugin {
    /**
     * Control key of the OK button. It is the only control given a click listener, so beforeClick
     * and click both run for it.
     */
    private static final String BD_ASSIGN = "btnok";
    /**
     * 视图需要分配的实体
     */
    private static final String ENTITY_NUMBER = "entityNumber";
    private static final String USEORGID = "useOrgId";
    /**
     * Callback id of the tree-assignment confirm dialog shown by click. Accepting it runs the
     * no-argument executeAssign.
     */
    private static final String CONFIRM_ASSIGN = "confirmAssign";
    /**
     * Callback id of the personalised-data confirm dialogs. Accepting one assigns the selected
     * organizations without validation.
     */
    private static final String CALL_BACK_ACTION = "TREE_DATA_ASSIGN_ACTION";
    private static final String PARAM_ASSIGN_DATA = "assign_data";
    private static final String SYSTEM_TYPE = "bd-master-formplugin";
    /**
     * Page cache key for the JSON array of ticked business-info field keys. propertyChanged
     * maintains it, and handlerAfterMaterialAssignAction reads it.
     */
    private static final String ASSIGN_BIZINFO_LIST = "assignBizInfoList";
    /**
     * Business-info checkbox field keys. The selectall handling and the cached-list bookkeeping go
     * over these keys.
     */
    private List<String> ALL_BIZINFO_LIST = new ArrayList<>();
    /**
     * Evaluated once per plugin instance. It is false when the material plan entity does not
     * exist, and initialize then switches to the list without plan info.
     */
    private final boolean HAS_PLANINFO = GenerateMaterialBizInfoHelper.isExtistEntity("mpdm_materialplan");

    /**
     * 单据使用组织
     */
    private Long useOrg;
    /**
     * 被分配数据标识集合
     */
    private Set<Long> dataIds;
    /**
     * 视图所属应用
     */
    private String appId;
    /**
     * 视图分配的实体
     */
    private String entityId;
    /**
     * 数据id-编码 map
     */
    private Map<Long, String> idNumMap;

    @Override
    public void initialize() {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        this.entityId = (String) fsp.getCustomParam(ENTITY_NUMBER);
        this.appId = fsp.getAppId();
        // The useOrgId parameter must be present. Using toString lets both a number and a string
        // parse to a Long.
        this.useOrg = Long.valueOf(fsp.getCustomParam(USEORGID).toString());
        // 获取使用组织名称
        QueryServiceHelper.queryOne("bos_org", "id,name",
            new QFilter[]{new QFilter("id", "=", this.useOrg)});
        this.ALL_BIZINFO_LIST.addAll(BdCtrlConsts.MATERIAL_BUSINESS_LIST);
        // Without the plan entity, the calinfo checkbox is hidden and the whole field list is
        // replaced. The items added above are then no longer used.
        if(!HAS_PLANINFO){
            this.getView().setVisible(false, "bd_materialcalinfo");
            this.ALL_BIZINFO_LIST = BdCtrlConsts.MATERIAL_BUSINESS_LIST_WITHOUT_PLANINFO;
        }
    }

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(BD_ASSIGN);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        // The filter title is written both to the list cache and to the control, and the control
        // is then refreshed so the title shows at once.
        FilterContainer filterContainer = this.getControl("filtercontainerap");
        if (null != filterContainer) {
            String title = ResManager.loadKDString("基础数据分配",
                "MaterialAssignWithOrgListPlugin_9", SYSTEM_TYPE, new Object[0]);
            ListCache listCache = new ListCache(this.getPageCache(), "filtercontainerap");
            listCache.setFilterContainerTitle(new LocaleString(title));
            filterContainer.setTitle(new LocaleString(title));
            // 更新模型数据
            this.getView().updateView("filtercontainerap");
        }
        // 删除查询提示
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        // Clearing the tips property removes the query hint from the filter panel. This runs even
        // when the filter container is missing.
        proxy.setFieldProperty("filtercontainerap", "tips", null);
    }


    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        List<IListColumn> columns = args.getListColumns();
        // Turns off the hyperlink on every column, so organization rows show as plain text.
        if (!CollectionUtils.isEmpty(columns)) {
            columns.forEach(e -> {
                e.setHyperlink(false);
            });
        }
    }


    /**
     * 选择组织数据操作之前校验权限规则是否符合
     *
     * @param evt 操作事件
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        String opName = ResManager.loadKDString("分配",
            "MaterialAssignWithOrgListPlugin_3", SYSTEM_TYPE, new Object[0]);
        // Checks the data rules for the fixed permission item against every assigned data id in
        // the context of useOrg. The result map always holds a messages list.
        Map<String, Object> map = PermissionValidatorHelper
            .checkDataRule(this.appId, this.entityId, "80513208000000ac", this.useOrg, opName,
                new ArrayList<>(getDataIds()));
        List<String> messages = (List) map.get("messages");
        // Any rule message opens a form that lists the messages, and cancels the click, so click
        // never runs for this press.
        if (!messages.isEmpty()) {
            FormShowParameter parameter = PermissionValidatorHelper
                .buildFormShowParameter(messages);
            this.getView().showForm(parameter);
            evt.setCancel(true);
        }
    }

    /**
     * 分配
     *
     * @param evt 按钮点击事件
     */
    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        if (!BD_ASSIGN.equals(control.getKey())) {
            return;
        }
        BillList billListAp = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billListAp.getSelectedRows();
        // At least one target organization must be selected, or nothing is assigned.
        if (CollectionUtils.isEmpty(selectedRows)) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请选择要分配的组织。", "MaterialAssignWithOrgListPlugin_4",
                    SYSTEM_TYPE, new Object[0]));
            return;
        }
        // 树型基础资料存在根节点时需要分配提示
        if (BaseDataCommonService.isTreeType(this.entityId)) {
            String msg;
            // 是否为支持分配根节点
            if (TreeBaseDataCommonService.isAssignUnDetail(this.entityId)) {
                msg = ResManager.loadKDString("树形基础资料分配时会将上级资料一同分配，请确认是否继续？",
                    "MaterialAssignWithOrgListPlugin_5", SYSTEM_TYPE, new Object[0]);
            } else {
                msg = ResManager.loadKDString("树形基础资料分配叶子节点时会将上级资料一同分配，请确认是否继续？",
                    "MaterialAssignWithOrgListPlugin_0", SYSTEM_TYPE, new Object[0]);
            }
            this.getView().showConfirm(msg, MessageBoxOptions.YesNo,
                new ConfirmCallBackListener(CONFIRM_ASSIGN, this));
            return;
        }
        // Non-tree data goes straight to assignment, with validation turned on, for the selected
        // organization ids.
        Set<Long> orgIds = new HashSet<>(selectedRows.size());
        selectedRows.forEach(r -> {
            orgIds.add(Long.valueOf(r.getPrimaryKeyValue().toString()));
        });
        this.executeAssign(orgIds, true);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        String callBackId = evt.getCallBackId();
        MessageBoxResult result = evt.getResult();
        // Any answer other than Yes, or an unknown callback id, does nothing, so the assignment is
        // dropped.
        if (CONFIRM_ASSIGN.equals(callBackId) && MessageBoxResult.Yes == result) {
            this.executeAssign();
        } else if (CALL_BACK_ACTION.equals(callBackId) && MessageBoxResult.Yes == result) {
            // Rebuilds the organization ids from the list selection only. Validation is skipped
            // because the tree path has already run it.
            BillList billListAp = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billListAp.getSelectedRows();
            Set<Long> orgIds = new HashSet<>(selectedRows.size());
            selectedRows.forEach(r -> {
                orgIds.add(Long.valueOf(r.getPrimaryKeyValue().toString()));
            });
            executeAssign(orgIds, false);
        }
    }

    /**
     * 执行分配
     */
    private void executeAssign() {
        // 执行分配
        BillList billListAp = this.getControl("billlistap");
        // Collects the selected organization ids and their display names. The names fill in the
        // personalised-data messages later.
        ListSelectedRowCollection selectedRows = billListAp.getSelectedRows();
        Set<Long> orgIds = new HashSet<>(selectedRows.size());
        Map<Long, String> orgNameMap = new HashMap<>(selectedRows.size());
        for (ListSelectedRow row : selectedRows) {
            Long orgId = Long.valueOf(row.getPrimaryKeyValue().toString());
            orgIds.add(orgId);
            orgNameMap.put(orgId, row.getName());
        }
        // 是否为支持分配根节点
        if (!TreeBaseDataCommonService.isAssignUnDetail(this.entityId)) {
            executeAssign(orgIds, true);
            return;
        }
        // 校验分配根节点场景下，分配至上级一样会触发个性、反分配校验
        BaseDataAssignValidator validator = new BaseDataAssignValidator(
            this.entityId, this.useOrg, this.appId, this.getDataIds(), orgIds);
        // A failed validation shows the per-data errors and stops before any superior
        // organizations are added.
        BaseDataResponse response = validator.assignValidate();
        if (!response.isSuccess()) {
            this.errorNotification(response);
            return;
        }

        // The size before expansion shows afterwards whether superior organizations were added,
        // and so whether their names must be queried.
        int originalSize = orgIds.size();
        // 获取选择组织的所有上级组织
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(this.entityId);
        Map<Long, List<Long>> superiors = OrgUnitServiceHelper
            .getAllSuperiorOrgs(ctrlView.getString("number"), new ArrayList<>(orgIds));
        for (Map.Entry<Long, List<Long>> entry : superiors.entrySet()) {
            // 添加使用组织以下的上级组织
            List<Long> suppers = entry.getValue();
            // Walks each superior list from its last entry backwards and stops at useOrg. For
            // example, the list [a, useOrg, b, c] adds c and b. If useOrg is not in the list,
            // every superior is added.
            for (int i = suppers.size() - 1; i >= 0; i--) {
                Long supper = suppers.get(i);
                if (this.useOrg.equals(supper)) {
                    break;
                }
                orgIds.add(supper);
            }
        }
        // 获取资料树完整性数据id
        List<Long> nodeIds = new TreeBaseDataCommonService(this.entityId)
            .getIntegrityNodeIds(new HashSet<>(this.getDataIds()), this.useOrg);
        // 查询被分配数据部分在组织存在个性化数据情况
        Map<Long, List<Long>> customOrgDataInfo = BaseDataCustomService
            .getCustomOrgDataInfo(this.entityId, orgIds, nodeIds, this.useOrg);
        if (CollectionUtils.isEmpty(customOrgDataInfo)) {
            // 无个性化数据，执行分配，创建反分配保存校验不通过不影响分配。
            this.executeAssign(orgIds, false);
            return;
        }
        // 有个性化数据，弹框提示
        if (orgIds.size() > originalSize) {
            // 存在新增组织查询名称信息
            try (DataSet ds = ORM.create().queryDataSet(this.getClass().getName(), "bos_org",
                "id, name", new QFilter[]{new QFilter("id", "in", orgIds)})) {
                ds.forEach(dsRow -> {
                    // 维护新增组织名称映射
                    orgNameMap
                        .put(dsRow.getLong("id"), dsRow.getString("name"));
                });
            }
        }
        // 触发个性化处理弹框
        this.autoIndividualConfirm(customOrgDataInfo, orgNameMap, nodeIds);
    }


    /**
     * 获取被分配数据标识集合
     *
     * @return 被分配数据标识集合
     */
    private Set<Long> getDataIds() {
        // Lazily built and then reused for the rest of the page's life. Later changes to the
        // calling page's selection are not picked up.
        if (null != this.dataIds) {
            return this.dataIds;
        }
        this.dataIds = new HashSet<>(16);
        FormShowParameter fsp = this.getView().getFormShowParameter();
        // The calling list page is found by its page id in the current session, without loading
        // its plugins. If the page or its list is gone, the set gets no ids from it.
        IFormView dataPageView = SessionManager.getCurrent()
            .getViewNoPlugin((String) fsp.getCustomParam("dataListPageId"));
        // 获取数据域选择的实体标识
        if (null != dataPageView) {
            BillList billList = dataPageView.getControl("billlistap");
            if (null != billList) {
                ListSelectedRowCollection rows = billList.getSelectedRows();
                rows.forEach(row -> {
                    this.dataIds.add((Long) row.getPrimaryKeyValue());
                });
            }
        }
        // Ids passed as a JSON set from an organization-side assignment are added to any selected
        // ids. Each element is turned into a Long through toString, so numbers and strings both
        // work, and duplicates collapse.
        Object param = fsp.getCustomParam(PARAM_ASSIGN_DATA);
        if (!StringUtils.isEmpty(param)) {
            // 从组织正分配
            Set<Object> assignIds = SerializationUtils
                .fromJsonString(param.toString(), Set.class);
            this.dataIds.addAll(assignIds.stream().map(Object::toString)
                .map(Long::valueOf).collect(Collectors.toSet()));
        }
        return this.dataIds;
    }


    /**
     * 触发个性化弹框
     *
     * @param customOrgDataInfo 存在个性化的数据id-组织id映射
     * @param orgNameMap        组织名称映射
     * @param nodeIds           被分配树型基础资料节点对应id
     */
    private void autoIndividualConfirm(
        Map<Long, List<Long>> customOrgDataInfo, Map<Long, String> orgNameMap,
        List<Long> nodeIds) {
        // The map is never empty here. The prompt counts as multi when there are two or more data
        // ids, or one data id in two or more organizations. One id in one organization gives the
        // single-line message.
        boolean isMultiCustomData = customOrgDataInfo.size() > 1;
        if (!isMultiCustomData) {
            isMultiCustomData = customOrgDataInfo.values().iterator().next().size() > 1;
        }
        // 查询被分配数据编码
        this.idNumMap = new HashMap<>(nodeIds.size());
        try (DataSet ds = ORM.create().queryDataSet(this.getClass().getName(), this.entityId,
            "id, number", new QFilter[]{new QFilter("id", "in", nodeIds)})) {
            ds.forEach(dsRow -> {
                this.idNumMap
                    .put(dsRow.getLong("id"), dsRow.getString("number"));
            });
        }
        // Multi case: one detail line per pair of data code and organization, shown under a fixed
        // title with OK and Cancel.
        if (isMultiCustomData) {
            List<String> details = new ArrayList<>(10);
            String msg = ResManager.loadKDString("编码“%1$s”在组织“%2$s”中存在个性化数据。",
                "MaterialAssignWithOrgListPlugin_6", SYSTEM_TYPE, new Object[0]);
            for (Map.Entry<Long, List<Long>> entry : customOrgDataInfo.entrySet()) {
                String dataNum = this.idNumMap.get(entry.getKey());
                entry.getValue().forEach(e -> {
                    details.add(String.format(msg, dataNum, orgNameMap.get(e)));
                });
            }
            String title = ResManager.loadKDString(
                "检测到被分配数据的父级资料在组织中存在个性化数据，分配后为了确保可见范围内数据层级的正确性，被分配数据会做自动个性化处理。",
                "MaterialAssignWithOrgListPlugin_7", SYSTEM_TYPE, new Object[0]);
            String detail = String.join("\r\n", details);
            this.getView()
                .showConfirm(title, detail, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                    new ConfirmCallBackListener(CALL_BACK_ACTION, this));
        } else {
            // Single case: the first data id and its first organization fill the one-line message.
            Map.Entry<Long, List<Long>> entry = customOrgDataInfo
                .entrySet().iterator().next();
            Long dataId = entry.getKey();
            Long orgId = entry.getValue().get(0);
            String msg = String.format(
                ResManager.loadKDString("编码“%1$s”在组织“%2$s”中存在个性化数据，分配后将会自动修复资料层级，点击确定继续分配，取消不分配。",
                    "MaterialAssignWithOrgListPlugin_8", SYSTEM_TYPE, new Object[0]),
                this.idNumMap.get(dataId), orgNameMap.get(orgId));
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener(CALL_BACK_ACTION, this));
        }
    }

    /**
     * 分配结果提示
     *
     * @param response 执行结果
     */
    private void notification(BaseDataResponse response) {
        // A successful response only shows a toast. Any failure is handed to errorNotification.
        if (response.isSuccess()) {
            this.getView().showSuccessNotification(
                ResManager.loadKDString("分配成功。", "MaterialAssignWithOrgListPlugin_1", SYSTEM_TYPE,
                    new Object[0]));
        } else {
            this.errorNotification(response);
        }
    }

    /**
     * 异常提示
     *
     * @param response 执行结果
     */
    private void errorNotification(BaseDataResponse response) {
        String errorMsg = response.getErrorMsg();
        // An empty message means the failures are recorded per data id and organization in the
        // result map, and they are shown with data codes rather than ids.
        if (StringUtils.isEmpty(errorMsg)) {
            // Reuses idNumMap if the personalised-data prompt has already filled it. Otherwise it
            // loads the codes of all assigned data ids.
            if (null == this.idNumMap) {
                // 查询被分配数据编码
                QFilter[] filters = new QFilter[]{
                    new QFilter("id", "in", this.getDataIds())};
                this.idNumMap = new HashMap<>(16);
                try (DataSet ds = ORM.create().queryDataSet(this.getClass().getName(),
                    this.entityId, "id, number", filters)) {
                    ds.forEach(dsRow -> {
                        this.idNumMap
                            .put(dsRow.getLong("id"), dsRow.getString("number"));
                    });
                }
            }
            Map<Long, Map<Long, String>> result = response.getResult();
            BaseDataAssignServiceHelper.noticeAfterAssignError(result, this.idNumMap, this.getView());
        } else {
            this.getView().showErrorNotification(String.format(
                ResManager.loadKDString("分配失败。%s", "MaterialAssignWithOrgListPlugin_2",
                    SYSTEM_TYPE, new Object[0]), errorMsg));
        }
    }

    /**
     * 执行分配
     *
     * @param orgIds     组织id
     * @param isValidate 是否校验
     */
    private void executeAssign(Set<Long> orgIds, boolean isValidate) {
        // 设置操作日志来源
        BDCtrlLogHelper.setLogSourceType(BDCtrlOperateSource.INTERFACE_OP);
        // 记录从上一页面过来
        String dataListPageId = (String) this.getView().getFormShowParameter()
            .getCustomParam("dataListPageId");
        //业务应用标识，用于后台任务
        String serviceAppId = (String) this.getView().getFormShowParameter()
            .getCustomParam("ServiceAppId");
        boolean newModel = BaseDataCommonService.isNewModel(this.entityId);
        // 超限后让报错
        Set<Long> dataIds = this.getDataIds();
        // Hard cap on the number of data and organization pairs. For example, 500 materials and
        // 300 organizations make 150000 pairs, so the user is told and nothing is assigned.
        if (orgIds.size() * dataIds.size() > 100000) {
            this.getView().showTipNotification(ResManager
                .loadKDString("数据量超出限制，请确保物料与组织的组合总数不超过100000。",
                    "MaterialAssignWithOrgListPlugin_13", "bd-master-formplugin", new Object[0]));
            return;
        }
        //单次分配数据量超出批量限制且配置为中断时提示
        int batchSize = BaseDataCommon.getAssignBatchSize(newModel);
        // The long cast keeps the product from wrapping. Going over the configured batch size only
        // stops the run when the termination setting is on; otherwise the assignment goes ahead.
        boolean isOverLimit = (long) dataIds.size() * orgIds.size() > batchSize;
        if (isOverLimit && BaseDataCommon.isOpTerminationOverLimit()) {
            // 中断操作
            this.notification(new BaseDataResponse(false,
                ResManager.getKDString("MaterialAssignWithOrgListPlugin_12", "bd-master-formplugin",
                    new Object[]{batchSize})));
            return;
        }
        // isValidate is true when the run comes straight from click and false after a confirm
        // dialog. Failures stop here, so result records and jobs are only made for successful
        // responses.
        BaseDataResponse response = new AssignService(this.entityId).assign(this.useOrg, this.appId,
            dataIds, orgIds, isValidate);
        if (!response.isSuccess()) {
            this.errorNotification(response);
            return;
        }
        handlerAfterMaterialAssignAction(response, serviceAppId, dataListPageId, isValidate);
    }

    /**
     * Builds a real-time job that the scheduler runs as MaterialBizInfoLargeAssignmentTask, under
     * the current user and language, with a random id. The params map carries this page's context,
     * the ticked business-info keys, the operation field, the handler type and the batch id of the
     * saved assignment records.
     */
    private JobInfo getAssignJobInfo(String serviceAppId, String dataListPageId, long batchId,
        String handletype, String operation, List<String> bizInfoList) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(serviceAppId);
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setName(ResManager.loadKDString("分配任务", "MaterialAssignWithOrgListPlugin_11",
            "bd-master-formplugin"));
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setTaskClassname(
            "kd.bd.master.bdctrl.task.MaterialBizInfoLargeAssignmentTask");
        Map<String, Object> params = new HashMap<>(1);
        params.put("assignOrgId", this.useOrg);
        params.put("appId", this.appId);
        params.put("dataListPageId", dataListPageId);
        params.put("orgListPageId", this.getView().getPageId());
        params.put("bizInfoList", bizInfoList);
        params.put("operation", operation);
        params.put("handletype", handletype);
        params.put("batchId", batchId);
        jobInfo.setParams(params);
        return jobInfo;
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);
        String key = e.getKey();
        // Ticking or clearing selectall sets every business-info field to the same value. The
        // calinfo field also follows it, but only when the handler type is "1".
        if ("selectall".equals(key)) {
            boolean all = (Boolean) e.getValue();
            this.ALL_BIZINFO_LIST.forEach(entity -> {
                this.getModel().setValue(entity, Boolean.valueOf(all));
            });
            String handletype = getHandleType();
            if ("1".equals(handletype)) {
                this.getModel().setValue("bd_materialcalinfo", Boolean.valueOf(all));
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        IFormView view = this.getView();
        // The handler type and the cached list are read before the branches below, because both
        // branches rely on them.
        String handletype = getHandleType();
        // 物料分配子页面中操作生成业务信息列表
        String cacheStr = view.getPageCache().get(ASSIGN_BIZINFO_LIST);
        List<String> list = JSON.parseArray(cacheStr, String.class);
        // Only business-info fields react here. The calinfo field counts only when the handler
        // type is "1".
        if (this.ALL_BIZINFO_LIST.contains(propName) || ("bd_materialcalinfo".equals(propName) && "1".equals(handletype))) {
            boolean add = (boolean) e.getChangeSet()[0].getNewValue();
            if (null == list) {
                list = new ArrayList<String>();
            }
            if (add) {
                if (!list.contains(propName)) {
                    list.add(propName);
                }
                // 是否已全选
                boolean selectAllFlg =
                    "0".equals(handletype) ? list.size() == ALL_BIZINFO_LIST.size()
                        : list.size() == ALL_BIZINFO_LIST.size() + 1;
                view.getModel().setValue("selectall", Boolean.valueOf(selectAllFlg));
                view.getPageCache().put(ASSIGN_BIZINFO_LIST, JSON.toJSONString(list));
            } else {
                // Clearing any one field also clears selectall, and that field is removed from the
                // cached list.
                view.getModel().setValue("selectall", Boolean.valueOf(false));
                list.remove(propName);
                view.getPageCache().put(ASSIGN_BIZINFO_LIST, JSON.toJSONString(list));
            }
        }
        // Switching a handler option reselects every business-info entry and rebuilds the cached
        // list from what those changes cached. bd_materialcalinfo is added only for type "1" and
        // removed otherwise.
        if (!handletype.isEmpty() && ("handlergengerate".equals(propName)
            || "handlerassign".equals(propName))) {
            view.getModel().setValue("selectall", Boolean.valueOf(true));
            this.ALL_BIZINFO_LIST.forEach(entity -> {
                this.getModel().setValue(entity, Boolean.valueOf(true));
            });
            list = JSON.parseArray(view.getPageCache().get(ASSIGN_BIZINFO_LIST), String.class);
            if(null == list){
                list = new ArrayList<String>(ALL_BIZINFO_LIST);
            }
            if("1".equals(handletype)){
                if(!list.contains("bd_materialcalinfo")){
                    list.add("bd_materialcalinfo");
                }
                this.getModel().setValue("bd_materialcalinfo", Boolean.TRUE);
            }else{
                list.remove("bd_materialcalinfo");
                this.getModel().setValue("bd_materialcalinfo", Boolean.FALSE);
            }
            view.getPageCache().put(ASSIGN_BIZINFO_LIST, JSON.toJSONString(list));
        } else if(handletype.isEmpty()){
            view.getPageCache().remove(ASSIGN_BIZINFO_LIST);
        }
    }

    private void handlerAfterMaterialAssignAction(BaseDataResponse response, String serviceAppId,
        String dataListPageId, boolean isValidate) {
        IFormView view = this.getView();
        IDataModel model = view.getModel();
        BillList billListAp = this.getControl("billlistap");
        // Organization ids are taken again from the list selection, so they do not include any
        // superiors added on the tree path.
        ListSelectedRowCollection selectedRows = billListAp.getSelectedRows();
        Set<Long> orgIds = new HashSet<>(selectedRows.size());
        for (ListSelectedRow row : selectedRows) {
            Long orgId = Long.valueOf(row.getPrimaryKeyValue().toString());
            orgIds.add(orgId);
        }
        // Relies on the dataIds field that getDataIds filled in executeAssign before this method
        // was called.
        Set<Long> dataIdSet = new HashSet<>(dataIds);
        String handletype = getHandleType();
        DefaultResponseHandler defaultResponseHandler = new DefaultResponseHandler();
        // Turns the response into one result record per data and organization. All records are
        // saved under a new global batch id that both the job and the result form use.
        List<MaterialAssignResult> resultList =
            defaultResponseHandler.handleBaseDataResponse(useOrg, "bd_material", orgIds, dataIdSet,
                response);
        long batchId = DB.genGlobalLongId();
        defaultResponseHandler.saveMaterialAssignResultRecords(resultList, batchId);
        String cacheStr = this.getView().getPageCache().get(ASSIGN_BIZINFO_LIST);
        List<String> list = JSON.parseArray(cacheStr, String.class);
        // A background job starts only when a handler option is ticked and at least one
        // business-info key is cached. Otherwise the assignment ends with the result form.
        if (!this.getHandleType().isEmpty() && list !=null && !list.isEmpty()) {
            List<String> bizInfoList =
                JSON.parseArray(view.getPageCache().get(ASSIGN_BIZINFO_LIST), String.class);
            String operation = (String) model.getValue("operation");
            JobInfo jobInfo = getAssignJobInfo(serviceAppId, dataListPageId, batchId, handletype,
                operation, bizInfoList);
            JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
            jobFormInfo.setCaption(ResManager
                .loadKDString("分配进度", "MaterialAssignWithOrgListPlugin_10", "bd-master-formplugin"));
            // When the progress form closes, the callback named after the task class with this
            // action id is fired. Because the form may run in the background, the user can leave
            // while the job runs.
            jobFormInfo.setCloseCallBack(
                new CloseCallBack(MaterialBizInfoLargeAssignmentTask.class.getName(),
                    "material_assign_large_task_back"));
            jobFormInfo.setCanBackground(true);
            jobFormInfo.setClickClassName(
                "kd.bd.master.bdctrl.task.MaterialBizInfoTaskClick");
            JobForm.dispatch(jobFormInfo, this.getView());
            // The operation log is written inside a trace span on both paths, after the job has
            // been dispatched.
            try (TraceSpan span = Tracer.create("MaterialAssignWithOrgListPlugin", "saveOperLog")) {
                MaterialAssignHelper.saveOperLog("bd_material", "material_assign",
                    "assign complete");
            }
            return;
        }
        try (TraceSpan span = Tracer.create("MaterialAssignWithOrgListPlugin", "saveOperLog")) {
            MaterialAssignHelper.saveOperLog("bd_material", "material_assign",
                "assign complete");
        }
        // 调用 bd_showoperationresult 按批次ID展示分配结果
        this.getView().showSuccessNotification(
            ResManager.loadKDString("分配完成。", "MaterialAssignWithOrgListPlugin_15",
                "bd-master-formplugin"));
        // Opens the result form as a modal dialog, filtered by the batch id of the records just
        // saved.
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("bd_showoperationresult");
        parameter.setCustomParam("batchId", batchId);
        view.showForm(parameter);
    }

    private String getHandleType() {
        // Both options are read as booleans. If both are ticked, the assign option wins and the
        // type is "0". If only the generate option is ticked, the type is "1", and an empty string
        // means neither is ticked.
        boolean asynAssginFlg = (boolean) this.getModel().getValue("handlerassign");
        // 业务信息生成配置项
        boolean asynGengateFlg = (boolean) this.getModel().getValue("handlergengerate");
        String handletype = "";
        if (asynAssginFlg) {
            handletype = "0";
        } else if (asynGengateFlg) {
            handletype = "1";
        }
        return handletype;
    }
}
