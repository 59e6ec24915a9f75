package kd.bd.master.compquery;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 物料综合查询 表单插件
 */
public class MaterialCompQueryFormPlugin extends AbstractFormPlugin
        implements BeforeF7SelectListener {

    /**
     * Shared logger for a dispatched query and for the exceptions caught in doQuery and
     * closedCallBack.
     */
    private static final Log log = LogFactory.getLog(MaterialCompQueryFormPlugin.class);

    /** 业务信息复选框字段键值 */
    private static final String[] BIZ_INFO_FIELDS = {
        "bd_materialpurchaseinfo",
        "bd_materialsalinfo",
        "bd_materialinventoryinfo",
        "bd_materialmftinfo",
        "mpdm_materialplan",
        "bd_inspect_cfg",
        "bd_materialcalinfo"
    };

    /** 系统类型 */
    private static final String SYSTEM_TYPE = "bd-master-formplugin";

    /** 颜色常量 */
    private static final String COLOR_RED    = "#F5222D";
    /**
     * Red marks status codes 0, 1 and 3, and orange marks code 2. resolveStatusColor picks between
     * them and applyCellStyles sends the result to the grid.
     */
    private static final String COLOR_ORANGE = "#FA8C16";

    /** 回调 actionId */
    private static final String CALLBACK_ACTION = "comp_query_task_callback";

    /**
     * Registers this plugin as the before-F7 listener on the three base-data fields, so
     * beforeF7Select can narrow each picker list. A field that is missing from the layout is
     * skipped by the null checks.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 为各字段注册 beforeF7Select 监听
        BasedataEdit createorgControl = this.getControl("createorg");
        if (createorgControl != null) {
            createorgControl.addBeforeF7SelectListener(this);
        }
        BasedataEdit materialFromControl = this.getControl("materialfrom");
        if (materialFromControl != null) {
            materialFromControl.addBeforeF7SelectListener(this);
        }
        BasedataEdit materialToControl = this.getControl("materialto");
        if (materialToControl != null) {
            materialToControl.addBeforeF7SelectListener(this);
        }
    }

    /**
     * Custom parameters fill the organization and material fields first. The checkbox defaults
     * follow and do not touch those fields.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 处理自定义入参，自动初始化字段
        initFromCustomParams();
        // 初始化业务信息全选状态
        initBizInfoSelectAll();
    }

    /**
     * After binding, copies the creating organization's id into the multi-select
     * using-organization field as a one-element array. It also disables the material fields while
     * no creating organization is chosen.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 使用组织默认跟随创建组织
        Object createOrg = this.getModel().getValue("createorg");
        Object orgId = null;
        // createorg can come back as a loaded DynamicObject or as a raw Long id, and both give the
        // primary key. Any other type leaves orgId null and useorg untouched.
        if (createOrg instanceof DynamicObject) {
            orgId = ((DynamicObject) createOrg).getPkValue();
        } else if (createOrg instanceof Long) {
            orgId = createOrg;
        }
        if (orgId != null) {
            this.getModel().setValue("useorg", new Object[]{orgId});
        }
        // 创建组织未选择时，物料编码从/物料编码至置灰
        boolean createOrgEmpty = createOrg == null
                || (createOrg instanceof DynamicObjectCollection
                        && ((DynamicObjectCollection) createOrg).isEmpty());
        // Only disables the fields here. handleCreateOrgChanged enables them again once an
        // organization is picked.
        if (createOrgEmpty) {
            this.getView().setEnable(Boolean.FALSE, "materialfrom");
            this.getView().setEnable(Boolean.FALSE, "materialto");
        }
    }

    // ==================== 基础资料过滤 ====================

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Dispatches on the property name of the field whose picker is opening. Any name other
        // than the three registered fields falls through with no filter.
        String fieldKey = e.getProperty().getName();
        if ("createorg".equals(fieldKey)) {
            handleCreateOrgF7(e);
        } else if ("materialfrom".equals(fieldKey) || "materialto".equals(fieldKey)) {
            handleMaterialF7(e, fieldKey);
        }
    }

    /**
     * 创建组织F7：按物料控制视图、当前用户权限组织及管控单元过滤
     */
    private void handleCreateOrgF7(BeforeF7SelectEvent e) {
        // Reads the control view of bd_material first. Without one the picker is cancelled, so no
        // organization list opens.
        ListShowParameter showParam = (ListShowParameter) e.getFormShowParameter();
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview("bd_material");
        if (ctrlView == null) {
            e.setCancel(true);
            return;
        }
        // 设置组织视图范围
        showParam.setCustomParam("orgViewSchemeNumber", ctrlView.getString("number"));
        showParam.setCustomParam("orgFuncId", ctrlView.getString("treetype"));
        // 获取当前用户有权限的所有组织ID
        long userId = RequestContext.get().getCurrUserId();
        String appId = this.getView().getFormShowParameter().getAppId();
        // The permission lookup is scoped to the current user, the app of this form, the
        // bd_material entity and the permission item given as the last argument.
        HasPermOrgResult permResult = PermissionServiceHelper
                .getAllPermOrgs(userId, appId, "bd_material", "47150e89000000ac");
        // 组装过滤条件：权限组织 AND 管控单元(isctrlunit=true)
        ListFilterParameter listFilterParameter = showParam.getListFilterParameter();
        if (listFilterParameter == null) {
            listFilterParameter = new ListFilterParameter();
            showParam.setListFilterParameter(listFilterParameter);
        }
        List<QFilter> filters = new ArrayList<>();
        // A null permission result adds the filter id = 0. Full-organization permission adds no id
        // filter. Otherwise the list is limited to the permitted organization ids.
        if (permResult == null) {
            filters.add(new QFilter("id", "=", 0L));
        } else if (!permResult.hasAllOrgPerm()) {
            filters.add(new QFilter("id", "in", permResult.getHasPermOrgs()));
        }
        // Whatever the permission branch, only organizations whose structure is flagged as a
        // control unit are listed.
        filters.add(new QFilter("structure.isctrlunit", "=", Boolean.TRUE));
        // setQFilters replaces the filter list on the parameter, whereas handleMaterialF7 appends
        // to the existing list.
        listFilterParameter.setQFilters(filters);
    }

    /**
     * 物料编码从/至F7：按创建组织过滤，物料编码至限定不小于物料编码从
     */
    private void handleMaterialF7(BeforeF7SelectEvent e, String fieldKey) {
        // Unlike the organization picker, this one is never cancelled. It only adds filters, and
        // with no organization and no start material it adds none.
        ListShowParameter showParam = (ListShowParameter) e.getFormShowParameter();
        showParam.setHasRight(true);
        showParam.setShowApproved(false);
        // 构建过滤条件
        List<QFilter> filters = new ArrayList<>();
        // 创建组织过滤：只显示创建组织下的物料
        Object createOrgValue = this.getModel().getValue("createorg");
        // createorg is either a single DynamicObject, whose primary key is used directly, or a
        // multi-select collection, whose first row's fbasedataid gives the key. Only that first
        // organization filters the list, so materials of a second chosen organization do not
        // appear.
        if (createOrgValue instanceof DynamicObject) {
            Long orgPkValue = (Long) ((DynamicObject) createOrgValue).getPkValue();
            filters.add(new QFilter("createorg", "=", orgPkValue));
        } else if (createOrgValue instanceof DynamicObjectCollection) {
            DynamicObjectCollection orgCollection = (DynamicObjectCollection) createOrgValue;
            if (!orgCollection.isEmpty()) {
                DynamicObject firstOrg = orgCollection.get(0);
                Long orgPkValue = (Long) firstOrg
                        .getDynamicObject("fbasedataid").getPkValue();
                filters.add(new QFilter("createorg", "=", orgPkValue));
            }
        }
        // 物料至：自动过滤 物料编码 >= 物料从
        if ("materialto".equals(fieldKey)) {
            // For the end field only, limits choices to numbers at or above the start material's
            // number, compared as text. For example, a start of M100 still lets M2 through,
            // because M2 sorts after M100 character by character.
            Object materialFromValue = this.getModel().getValue("materialfrom");
            DynamicObject materialFrom = null;
            if (materialFromValue instanceof DynamicObject) {
                materialFrom = (DynamicObject) materialFromValue;
            } else if (materialFromValue instanceof DynamicObjectCollection) {
                DynamicObjectCollection col = (DynamicObjectCollection) materialFromValue;
                if (!col.isEmpty()) {
                    // When several start materials are chosen, only the first one sets the lower
                    // bound.
                    materialFrom = col.get(0).getDynamicObject("fbasedataid");
                }
            }
            if (materialFrom != null) {
                String fromNumber = materialFrom.getString("number");
                filters.add(new QFilter("number", ">=", fromNumber));
            }
        }
        // Creates the list filter parameter when the picker has none, then appends this method's
        // filters to it.
        ListFilterParameter listFilterParameter = showParam.getListFilterParameter();
        if (listFilterParameter == null) {
            listFilterParameter = new ListFilterParameter();
            showParam.setListFilterParameter(listFilterParameter);
        }
        listFilterParameter.getQFilters().addAll(filters);
    }

    // ==================== 值变更处理 ====================

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // createorg and materialfrom reset the fields that depend on them, and each of the seven
        // business-info boxes triggers a recompute of select-all. The case labels repeat
        // BIZ_INFO_FIELDS, so a key added to that array also needs a case here.
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        switch (propName) {
            case "createorg":
                handleCreateOrgChanged();
                break;
            case "materialfrom":
                handleMaterialFromChanged();
                break;
            case "bd_materialpurchaseinfo":
            case "bd_materialsalinfo":
            case "bd_materialinventoryinfo":
            case "bd_materialmftinfo":
            case "bd_inspect_cfg":
            case "bd_materialcalinfo":
            case "mpdm_materialplan":
                syncSelectAllCheckbox();
                break;
            default:
                break;
        }
    }

    /**
     * Handles select-all when its value posts back and copies the posted value to every
     * business-info box.
     */
    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);
        // 勾选/取消全选时联动所有业务信息复选框
        if ("selectall".equals(e.getKey())) {
            // Expects the posted value for select-all to be a Boolean.
            boolean all = (Boolean) e.getValue();
            for (String field : BIZ_INFO_FIELDS) {
                this.getModel().setValue(field, all);
            }
        }
    }

    // ==================== 操作事件处理 ====================

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // Runs after the platform's own operation handling. querydata and refresh both end in
        // doQuery, close shuts the form, and other operation keys are ignored.
        super.afterDoOperation(e);
        String opKey = e.getOperateKey();
        switch (opKey) {
            case "querydata":
                doQuery();
                break;
            case "refresh":
                doRefresh();
                break;
            case "close":
                this.getView().close();
                break;
            default:
                break;
        }
    }

    // ==================== 核心方法 ====================

    /** 处理自定义入参，自动初始化字段 */
    @SuppressWarnings("unchecked")
    private void initFromCustomParams() {
        // Reads three optional caller keys: createOrgId, materialIds (a List or an Object array)
        // and materialToId. A missing key leaves its fields as they were.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        if (customParams == null) {
            return;
        }
        // 处理创建组织ID
        Object createOrgId = customParams.get("createOrgId");
        if (createOrgId != null) {
            this.getModel().setValue("createorg", createOrgId);
            // The same id goes to useorg wrapped in a one-element array, because useorg holds
            // several organizations.
            this.getModel().setValue("useorg", new Object[]{createOrgId});
        }
        // 处理物料ID列表
        Object materialIds = customParams.get("materialIds");
        // Any other type for materialIds, such as a single Long, is ignored and leaves idList
        // null.
        List<?> idList = null;
        if (materialIds instanceof List) {
            idList = (List<?>) materialIds;
        } else if (materialIds instanceof Object[]) {
            idList = Arrays.asList((Object[]) materialIds);
        }
        if (idList != null && !idList.isEmpty()) {
            // All ids go to materialfrom as an array. With one id, materialto gets the same id and
            // is enabled, which forms a one-item range. With two or more, materialto is cleared
            // and disabled, as handleMaterialFromChanged also does.
            this.getModel().setValue("materialfrom", idList.toArray());
            if (idList.size() == 1) {
                this.getModel().setValue("materialto", idList.get(0));
                this.getView().setEnable(Boolean.TRUE, "materialto");
            } else {
                this.getModel().setValue("materialto", null);
                this.getView().setEnable(Boolean.FALSE, "materialto");
            }
        }
        // 处理物料编码至ID
        Object materialToId = customParams.get("materialToId");
        // Applied last, so an explicit materialToId overrides the end set from a single
        // materialIds entry. For example, materialIds [A] with materialToId B gives the range A to
        // B.
        if (materialToId != null) {
            this.getModel().setValue("materialto", materialToId);
        }
    }

    /** 创建组织变更处理 */
    private void handleCreateOrgChanged() {
        // Any change, including a switch to a different organization, clears both material fields,
        // because the material pickers filter by the chosen creating organization.
        Object createOrg = this.getModel().getValue("createorg");
        boolean isEmpty = createOrg == null
                || (createOrg instanceof DynamicObjectCollection
                        && ((DynamicObjectCollection) createOrg).isEmpty());
        // 清空物料编码从/至并置灰/取消置灰
        this.getModel().setValue("materialfrom", null);
        this.getModel().setValue("materialto", null);
        // Empty means null or an empty collection. In that case both material fields stay disabled
        // until an organization is chosen.
        if (isEmpty) {
            this.getView().setEnable(Boolean.FALSE, "materialfrom");
            this.getView().setEnable(Boolean.FALSE, "materialto");
        } else {
            this.getView().setEnable(Boolean.TRUE, "materialfrom");
            this.getView().setEnable(Boolean.TRUE, "materialto");
        }
    }

    /** 物料编码从变更处理 */
    private void handleMaterialFromChanged() {
        // Decides by count. More than one start material means a list lookup, so the end field is
        // cleared and disabled. Zero or one start material enables the end field and copies the
        // start into it.
        Object value = this.getModel().getValue("materialfrom");
        boolean isMultiSelect = isMultiSelected(value);
        if (isMultiSelect) {
            // 多选时自动清空物料编码至并置灰
            this.getModel().setValue("materialto", null);
            this.getView().setEnable(Boolean.FALSE, "materialto");
        } else {
            // 单选时取消置灰，物料编码至默认填充与物料编码从相同的值
            this.getView().setEnable(Boolean.TRUE, "materialto");
            // Only a collection value is read here. If it is empty, or if the value is a single
            // DynamicObject, fromObj stays null and materialto is cleared.
            DynamicObject fromObj = null;
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection col = (DynamicObjectCollection) value;
                if (!col.isEmpty()) {
                    fromObj = col.get(0).getDynamicObject("fbasedataid");
                }
            }
            this.getModel().setValue("materialto", fromObj);
        }
    }

    /** 初始化业务信息全选状态，同时默认所有checkbox为勾选 */
    private void initBizInfoSelectAll() {
        // 全选默认勾选
        this.getModel().setValue("selectall", Boolean.TRUE);
        // 联动：所有业务信息checkbox默认勾选
        for (String field : BIZ_INFO_FIELDS) {
            this.getModel().setValue(field, Boolean.TRUE);
        }
    }

    /** 根据业务信息勾选情况同步全选复选框 */
    private void syncSelectAllCheckbox() {
        // Select-all becomes true only if all seven boxes parse as true. The loop stops at the
        // first unchecked box, and a null value counts as unchecked.
        boolean allChecked = true;
        for (String field : BIZ_INFO_FIELDS) {
            Object val = this.getModel().getValue(field);
            if (!parseBooleanValue(val)) {
                allChecked = false;
                break;
            }
        }
        this.getModel().setValue("selectall", allChecked);
    }

    /** 根据业务信息字段的勾选状态，动态显示/隐藏分录中对应职能列 */
    private void syncBizColumnVisibility() {
        // 采购职能列
        this.getView().setVisible(parseBooleanValue(this.getModel().getValue("bd_materialpurchaseinfo")),
                "entrypurchasestatus");
        // 销售职能列
        this.getView().setVisible(parseBooleanValue(this.getModel().getValue("bd_materialsalinfo")),
                "entrysalestatus");
        // 库存职能列
        this.getView().setVisible(parseBooleanValue(this.getModel().getValue("bd_materialinventoryinfo")),
                "entryinventorystatus");
        // 生产职能列
        this.getView().setVisible(parseBooleanValue(this.getModel().getValue("bd_materialmftinfo")),
                "entryproducstatus");
        // 质检职能列
        this.getView().setVisible(parseBooleanValue(this.getModel().getValue("bd_inspect_cfg")),
                "entryqualitystatus");
        // 核算职能列
        this.getView().setVisible(parseBooleanValue(this.getModel().getValue("bd_materialcalinfo")),
                "entrycalstatus");
        // 计划职能列
        this.getView().setVisible(parseBooleanValue(this.getModel().getValue("mpdm_materialplan")),
                "entryplanstatus");
    }

    /** 切换列可见性 */
    private void toggleColumnVisibility(String columnKey,
            PropertyChangedArgs e) {
        boolean visible = (Boolean) e.getChangeSet()[0].getNewValue();
        this.getView().setVisible(visible, columnKey);
    }

    /** 判断物料编码从是否为多选 */
    private boolean isMultiSelected(Object value) {
        // Returns true only for a collection with two or more rows. A single DynamicObject, null
        // or a one-row collection counts as a single selection.
        if (value instanceof DynamicObjectCollection) {
            return ((DynamicObjectCollection) value).size() > 1;
        }
        return false;
    }

    /** 执行查询 — 通过BOS后台任务异步执行 */
    private void doQuery() {
        // rateLimitId is non-null only while this method holds a granted slot that no dispatched
        // job carries yet, so the catch block releases the slot only in that window.
        String rateLimitId = null;
        long currUserId = 0L;
        try {
            // 必填校验
            if (!validateRequiredFields()) {
                return;
            }
            // 数据量校验
            if (!validateDataVolume()) {
                return;
            }
            // 根据业务信息勾选状态动态显示/隐藏分录列
            syncBizColumnVisibility();
            // 构建查询参数
            Map<String, Object> taskParams = buildTaskParams();
            // 构建 JobInfo 并提交后台任务
            JobInfo jobInfo = new JobInfo();
            // A REALTIME job that runs as the current user and language. The random UUID set below
            // is both the job id and the rate-limit key.
            jobInfo.setAppId(this.getView().getFormShowParameter().getAppId());
            jobInfo.setJobType(JobType.REALTIME);
            jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
            jobInfo.setRunByLang(Lang.get());
            jobInfo.setName(
                    ResManager.loadKDString("物料综合查询", "MaterialCompQueryFormPlugin_01", SYSTEM_TYPE));
            jobInfo.setId(UUID.randomUUID().toString());
            jobInfo.setTaskClassname(MaterialCompQueryTask.class.getName());
            // 并发限流：校验用户级+全局级并发限制
            currUserId = RequestContext.get().getCurrUserId();
            rateLimitId = jobInfo.getId();
            // tryAcquire is keyed by user id and job id. A user-level or global refusal returns
            // before dispatch, and each branch nulls rateLimitId because no slot was granted and
            // none must be released.
            CompQueryRateLimiter.RateLimitResult limitResult = CompQueryRateLimiter.tryAcquire(currUserId, rateLimitId);
            if (limitResult == CompQueryRateLimiter.RateLimitResult.USER_LIMIT_EXCEEDED) {
                rateLimitId = null;
                this.getView().showErrorNotification(
                        ResManager.loadKDString(
                                "您已有查询任务在执行中，请等待完成后再试",
                                "MaterialCompQueryFormPlugin_12", SYSTEM_TYPE));
                return;
            }
            // The global-limit message fills its {0} placeholder with
            // CompQueryRateLimiter.GLOBAL_LIMIT.
            if (limitResult == CompQueryRateLimiter.RateLimitResult.GLOBAL_LIMIT_EXCEEDED) {
                rateLimitId = null;
                this.getView().showErrorNotification(
                        ResManager.loadKDString(
                                "同一时刻所有用户查询频次超过并发上限值{0}，为保障系统稳定，请稍后再试。",
                                "MaterialCompQueryFormPlugin_13", SYSTEM_TYPE,
                                CompQueryRateLimiter.GLOBAL_LIMIT));
                return;
            }
            // 将 rateLimitId 和 currUserId 放入任务参数，供释放用
            taskParams.put("rateLimitId", rateLimitId);
            taskParams.put("rateLimitUserId", currUserId);
            // The parameters reach the job only after a slot is granted, so every dispatched job
            // carries the id of a granted slot.
            jobInfo.setParams(taskParams);
            // 构建 JobFormInfo 并提交
            JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
            jobFormInfo.setCaption(
                    ResManager.loadKDString("查询进度", "MaterialCompQueryFormPlugin_02", SYSTEM_TYPE));
            // The close callback is tagged with CALLBACK_ACTION, which closedCallBack checks
            // before it reads any result.
            jobFormInfo.setCloseCallBack(new CloseCallBack(this, CALLBACK_ACTION));
            // The progress window can be sent to the background, and MaterialCompQueryTaskClick is
            // named as its click handler.
            jobFormInfo.setCanBackground(true);
            jobFormInfo.setClickClassName(MaterialCompQueryTaskClick.class.getName());
            JobForm.dispatch(jobFormInfo, this.getView());
            // 提交成功后置空，避免异常分支误释放槽位
            rateLimitId = null;
            // 显示后台任务提交提示
            this.getView().showTipNotification(
                    ResManager.loadKDString("正在查询中，请稍候...", "MaterialCompQueryFormPlugin_03", SYSTEM_TYPE));
            log.info("MaterialCompQueryFormPlugin.doQuery: background task submitted");
        } catch (Exception ex) {
            // The user sees the localized failure prefix followed by the exception message.
            log.error("MaterialCompQueryFormPlugin.doQuery error", ex);
            this.getView().showErrorNotification(
                    ResManager.loadKDString("查询失败：", "MaterialCompQueryFormPlugin_05", SYSTEM_TYPE)
                            + ex.getMessage());
            // 异常时释放并发槽位（提交成功后 rateLimitId 已置 null，不会重复释放）
            if (rateLimitId != null) {
                CompQueryRateLimiter.release(rateLimitId, currUserId);
            }
        }
    }

    /**
     * 后台任务完成回调 — 将查询结果填充到单据体分录
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Ignores closes of any other child form by comparing the action id.
        if (!CALLBACK_ACTION.equals(e.getActionId())) {
            return;
        }
        try {
            Object returnData = e.getReturnData();
            // A null return ends with no message, unlike the malformed cases below, which each
            // show the same retry notification.
            if (returnData == null) {
                return;
            }
            if (!(returnData instanceof Map)) {
                log.warn("MaterialCompQueryFormPlugin.closedCallBack: returnData is not Map, type={}", returnData.getClass().getName());
                this.getView().showErrorNotification(ResManager.loadKDString("查询未正常返回结果，请重试", "MaterialCompQueryFormPlugin_06", SYSTEM_TYPE));
                return;
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> dataMap = (Map<String, Object>) returnData;
            // The task state arrives as a JSON string under taskinfo and is deserialized into
            // TaskInfo. A task that has not ended leaves the grid untouched.
            String taskInfoStr = (String) dataMap.get("taskinfo");
            if (taskInfoStr == null || taskInfoStr.isEmpty()) {
                log.warn("MaterialCompQueryFormPlugin.closedCallBack: taskinfo is null or empty");
                this.getView().showErrorNotification(ResManager.loadKDString("查询未正常返回结果，请重试", "MaterialCompQueryFormPlugin_06", SYSTEM_TYPE));
                return;
            }
            TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
            if (!taskInfo.isTaskEnd()) {
                return;
            }
            String data = null;
            if (taskInfo.getData() != null && !taskInfo.getData().isEmpty()) {
                data = taskInfo.getData();
            }
            if (data == null || data.isEmpty()) {
                log.warn("MaterialCompQueryFormPlugin.closedCallBack: taskInfo.getData() is empty");
                this.getView().showErrorNotification(ResManager.loadKDString("查询未正常返回结果，请重试", "MaterialCompQueryFormPlugin_06", SYSTEM_TYPE));
                return;
            }
            // The task payload is itself JSON with isSuccess, errorMsg for a failure, and result
            // holding a JSON array of CompQueryResultRow.
            Map<String, Object> result = SerializationUtils.fromJsonString(data, Map.class);
            Boolean isSuccess = (Boolean) result.get("isSuccess");
            // A missing isSuccess counts as failure through parseBooleanValue.
            if (!parseBooleanValue(isSuccess)) {
                // 查询失败：界面提示错误信息
                String errorMsg = (String) result.get("errorMsg");
                this.getView().showErrorNotification(
                        ResManager.loadKDString("查询失败：", "MaterialCompQueryFormPlugin_04", SYSTEM_TYPE) + errorMsg);
                return;
            }
            // 解析结果
            String resultJson = (String) result.get("result");
            // fastjson maps the array onto CompQueryResultRow objects. A null result string yields
            // null, which is replaced by an empty list so the grid is still cleared.
            List<CompQueryResultRow> results = JSON.parseObject(resultJson,
                    new TypeReference<List<CompQueryResultRow>>() {});
            // 分录行聚合：首行包含父分录数据，后行仅填充子分录数据
            if (results == null) {
                results = new ArrayList<>();
            }
            // beginInit and endInit bracket the delete and the batch insert. setDataChanged(false)
            // afterwards keeps the filled rows from marking the form as modified.
            this.getModel().beginInit();
            // Removes all previous rows, so each query replaces the grid rather than adding to it.
            this.getModel().deleteEntryData("entryentity");
            // 物料ID变化时为新物料起始行
            TableValueSetter tableValueSetter = new TableValueSetter();
            // 声明所有列字段
            tableValueSetter.addField("entrymaterial1");       // parent - 物料ID
            // The order of addField fixes the indexes used in rowData: 0 material, 1 name, 2
            // material status, 3 model, 4 control strategy, 5 using organization, 6 to 12 the
            // seven function statuses, and 13 the abnormal text. A new field means a wider array
            // and shifted indexes.
            tableValueSetter.addField("entrymaterialname");     // parent - 物料名称
            tableValueSetter.addField("entrymaterialstatus");   // 物料状态
            tableValueSetter.addField("entrymodel");            // parent - 型号
            tableValueSetter.addField("entryctrlstrategy");     // parent - 控制策略
            tableValueSetter.addField("entryuseorg");           // child - 使用组织
            tableValueSetter.addField("entrypurchasestatus");   // child - 采购状态
            tableValueSetter.addField("entrysalestatus");       // child - 销售状态
            tableValueSetter.addField("entryinventorystatus");  // child - 库存状态
            tableValueSetter.addField("entryproducstatus");     // child - 生产状态
            tableValueSetter.addField("entryqualitystatus");    // child - 质检状态
            tableValueSetter.addField("entrycalstatus");        // child - 核算状态
            tableValueSetter.addField("entryplanstatus");       // child - 计划状态
            tableValueSetter.addField("entryabnormaldesc");     // child - 异常描述
            // Rows are grouped by comparing each materialId with the previous row's, so the task's
            // rows for one material must be adjacent. For example, ids 7, 7, 9 start materials at
            // positions 0 and 2, while ids 7, 9, 7 would repeat material 7's header cells.
            Long prevMaterialId = null;
            for (CompQueryResultRow row : results) {
                Object[] rowData = new Object[14];
                // prevMaterialId starts as null, so the first row always counts as a new material.
                // row.getMaterialId() must be non-null for the equals call.
                boolean isFirstRowOfMaterial = !row.getMaterialId().equals(prevMaterialId);
                prevMaterialId = row.getMaterialId();
                if (isFirstRowOfMaterial) {
                    // 首行填充物料信息
                    rowData[0] = row.getMaterialId();           // entrymaterial1 parent - 物料ID
                    rowData[1] = row.getMaterialName();         // entrymaterialname parent - 物料名称
                    rowData[3] = row.getModelNumber();          // entrymodel parent - 型号
                    rowData[4] = row.getCtrlStrategy();         // entryctrlstrategy parent - 控制策略
                } else {
                    // 后行：父列填 null
                    rowData[0] = null;
                    rowData[1] = null;
                    rowData[3] = null;
                    rowData[4] = null;
                }
                // 物料状态每行都填充
                rowData[2] = translateStatusCode(row.getMaterialStatus(), "entrymaterialstatus");  // entrymaterialstatus - 物料状态
                // 子列始终填充
                rowData[5] = row.getUseOrgId();                  // entryuseorg child - 使用组织
                rowData[6] = translateStatusCode(row.getPurchaseStatus(), "entrypurchasestatus");  // entrypurchasestatus child - 采购状态
                rowData[7] = translateStatusCode(row.getSaleStatus(), "entrysalestatus");          // entrysalestatus child - 销售状态
                rowData[8] = translateStatusCode(row.getInventoryStatus(), "entryinventorystatus"); // entryinventorystatus child - 库存状态
                rowData[9] = translateStatusCode(row.getMftStatus(), "entryproducstatus");        // entryproducstatus child - 生产状态
                rowData[10] = translateStatusCode(row.getInspectStatus(), "entryqualitystatus");    // entryqualitystatus child - 质检状态
                rowData[11] = translateStatusCode(row.getCalcStatus(), "entrycalstatus");            // entrycalstatus child - 核算状态
                rowData[12] = translateStatusCode(row.getPlanStatus(), "entryplanstatus");            // entryplanstatus child - 计划状态
                rowData[13] = row.getAbnormalDesc();            // entryabnormaldesc child - 异常描述
                tableValueSetter.addRow(rowData);
            }
            ((AbstractFormDataModel) this.getView().getModel()).batchCreateNewEntryRow("entryentity", tableValueSetter);
            this.getModel().endInit();
            this.getModel().setDataChanged(false);
            // The rebuilt entry is sent to the view before styles are applied, because the styles
            // address rows by their index in this new grid.
            this.getView().updateView("entryentity");
            // 按状态设置单元格字体颜色
            applyCellStyles(results);
            log.info("MaterialCompQueryFormPlugin.closedCallBack: filled " + results.size() + " rows");
        } catch (Exception ex) {
            // Any exception while filling the grid shows the result-processing prefix with the
            // message. Rows already deleted are not restored.
            log.error("MaterialCompQueryFormPlugin.closedCallBack error", ex);
            this.getView().showErrorNotification(
                    ResManager.loadKDString("查询结果处理失败：", "MaterialCompQueryFormPlugin_07", SYSTEM_TYPE)
                            + ex.getMessage());
        }
    }

    /**
     * 将查询参数转换为后台任务参数
     */
    private Map<String, Object> buildTaskParams() {
        // Flattens CompQueryParam into a plain map for JobInfo and drops null or empty values, so
        // the task sees only keys that carry data. filterMethods is the exception and is always
        // present, as an empty list when nothing was chosen.
        CompQueryParam queryParam = buildQueryParam();
        Map<String, Object> params = new HashMap<>(16);
        if (queryParam.getCreateOrgId() != null) {
            params.put("createOrgId", queryParam.getCreateOrgId());
        }
        if (queryParam.getMaterialIds() != null && !queryParam.getMaterialIds().isEmpty()) {
            params.put("materialIds", queryParam.getMaterialIds());
        }
        if (queryParam.getMaterialFromId() != null) {
            params.put("materialFromId", queryParam.getMaterialFromId());
        }
        if (queryParam.getMaterialFromNumber() != null) {
            params.put("materialFromNumber", queryParam.getMaterialFromNumber());
        }
        if (queryParam.getMaterialToId() != null) {
            params.put("materialToId", queryParam.getMaterialToId());
        }
        if (queryParam.getMaterialToNumber() != null) {
            params.put("materialToNumber", queryParam.getMaterialToNumber());
        }
        if (queryParam.getUseOrgIds() != null && !queryParam.getUseOrgIds().isEmpty()) {
            // useOrgIds and filterMethods are copied into ArrayLists, and filterMethods keeps its
            // LinkedHashSet order.
            params.put("useOrgIds", new ArrayList<>(queryParam.getUseOrgIds()));
        }
        params.put("filterMethods", queryParam.getFilterMethods() != null
                ? new ArrayList<>(queryParam.getFilterMethods()) : new ArrayList<String>());
        if (queryParam.getSelectedBizEntities() != null && !queryParam.getSelectedBizEntities().isEmpty()) {
            // selectedBizEntities is left out when no box is ticked, so the task receives no such
            // key rather than an empty list.
            params.put("selectedBizEntities", queryParam.getSelectedBizEntities());
        }
        return params;
    }

    /** 从表单字段构建 CompQueryParam */
    private CompQueryParam buildQueryParam() {
        // Each field may hold a single DynamicObject or a multi-select collection whose rows wrap
        // the actual record under fbasedataid, and both shapes are read.
        CompQueryParam param = new CompQueryParam();
        // 创建组织
        Long createOrgId = parseOrgId(this.getModel().getValue("createorg"));
        if (createOrgId != null) {
            param.setCreateOrgId(createOrgId);
        }
        // 物料编码从/至
        Object materialFrom = this.getModel().getValue("materialfrom");
        Object materialTo   = this.getModel().getValue("materialto");
        if (materialFrom instanceof DynamicObjectCollection) {
            DynamicObjectCollection col = (DynamicObjectCollection) materialFrom;
            // A range needs exactly one start material and a chosen end, and then the start's id
            // and number are recorded. Otherwise a non-empty collection becomes an id list. For
            // example, one start with no end gives materialIds [that id], and three starts give
            // three ids.
            if (col.size() == 1 && materialTo instanceof DynamicObject) {
                DynamicObject fbasedataid = col.get(0).getDynamicObject("fbasedataid");
                if (fbasedataid != null) {
                    param.setMaterialFromId(fbasedataid.getLong("id"));
                    param.setMaterialFromNumber(fbasedataid.getString("number"));
                }
            } else if (!col.isEmpty()) {
                // 多选：收集所有物料ID
                List<Long> materialIds = new ArrayList<>();
                for (Object obj : col) {
                    DynamicObject fbasedataid = ((DynamicObject) obj).getDynamicObject("fbasedataid");
                    if (fbasedataid != null) {
                        materialIds.add(fbasedataid.getLong("id"));
                    }
                }
                if (!materialIds.isEmpty()) {
                    param.setMaterialIds(materialIds);
                }
            }
        } else if (materialFrom instanceof DynamicObject) {
            DynamicObject fromObj = (DynamicObject) materialFrom;
            param.setMaterialFromId(fromObj.getLong("id"));
            param.setMaterialFromNumber(fromObj.getString("number"));
        }
        // The end material is recorded whenever it is a single record, whichever branch above ran.
        if (materialTo instanceof DynamicObject) {
            DynamicObject toObj = (DynamicObject) materialTo;
            param.setMaterialToId(toObj.getLong("id"));
            param.setMaterialToNumber(toObj.getString("number"));
        }
        // 使用组织
        Object useOrg = this.getModel().getValue("useorg");
        // The HashSet removes duplicate ids and rows without fbasedataid are skipped. If no id
        // remains, useOrgIds stays unset.
        if (useOrg instanceof DynamicObjectCollection) {
            DynamicObjectCollection orgCollection = (DynamicObjectCollection) useOrg;
            Set<Long> useOrgIds = new HashSet<>();
            for (Object obj : orgCollection) {
                DynamicObject fbasedataid = ((DynamicObject) obj).getDynamicObject("fbasedataid");
                if (fbasedataid != null) {
                    useOrgIds.add(fbasedataid.getLong("id"));
                }
            }
            if (!useOrgIds.isEmpty()) {
                param.setUseOrgIds(useOrgIds);
            }
        } else if (useOrg instanceof DynamicObject) {
            Set<Long> useOrgIds = new HashSet<>();
            useOrgIds.add(((DynamicObject) useOrg).getLong("id"));
            param.setUseOrgIds(useOrgIds);
        }
        // 过滤方式
        Object filterMethodVal = this.getModel().getValue("filtermethod");
        // filtermethod may arrive as a String[] or as one comma-separated string. For example,
        // ",x, y,," becomes the ordered set [x, y] after trimming and dropping blanks, and an
        // all-blank value leaves filterMethods unset.
        if (filterMethodVal != null) {
            String[] selectedArr;
            if (filterMethodVal instanceof String[]) {
                selectedArr = (String[]) filterMethodVal;
            } else {
                selectedArr = filterMethodVal.toString().split(",");
            }
            Set<String> filterMethods = new LinkedHashSet<>();
            for (String v : selectedArr) {
                if (v != null && !v.trim().isEmpty()) {
                    filterMethods.add(v.trim());
                }
            }
            if (!filterMethods.isEmpty()) {
                param.setFilterMethods(filterMethods);
            }
        }
        // 业务信息勾选
        List<String> selectedBiz = new ArrayList<>();
        // Ticked boxes are listed by field key in BIZ_INFO_FIELDS order. The list is set even when
        // it is empty.
        for (String field : BIZ_INFO_FIELDS) {
            if (parseBooleanValue(this.getModel().getValue(field))) {
                selectedBiz.add(field);
            }
        }
        param.setSelectedBizEntities(selectedBiz);
        return param;
    }

    // ==================== 单元格上色 ====================

    /**
     * 根据状态编码为分录单元格设置字体颜色。
     */
    private void applyCellStyles(List<CompQueryResultRow> results) {
        // Builds one CellStyle for each status cell whose code has a color, using the list index
        // as the grid row. This lines up because closedCallBack adds exactly one entry row per
        // result row, in the same order.
        if (results == null || results.isEmpty()) {
            return;
        }
        // 需要上色的分录字段列表
        String[] statusCols = {
            "entrymaterialstatus",      // 物料状态
            "entrypurchasestatus",      // 采购状态
            "entrysalestatus",          // 销售状态
            "entryinventorystatus",     // 库存状态
            "entryproducstatus",        // 生产状态
            "entryqualitystatus",       // 质检状态
            "entrycalstatus",           // 核算状态
            "entryplanstatus",          // 计划状态
        };
        List<CellStyle> cellStyleList = new ArrayList<>();
        for (int i = 0; i < results.size(); i++) {
            CompQueryResultRow row = results.get(i);
            for (String col : statusCols) {
                String code = getStatusCodeForCol(row, col);
                String color = resolveStatusColor(code);
                // Codes without a color, such as -1 or 6, get no style and keep the default text
                // color.
                if (color != null) {
                    CellStyle cs = new CellStyle();
                    cs.setForeColor(color);
                    cs.setFieldKey(col);
                    cs.setRow(i);
                    cellStyleList.add(cs);
                }
            }
        }
        if (!cellStyleList.isEmpty()) {
            AbstractGrid grid =
                    this.getView().getControl("entryentity");
            // If the entry control cannot be found, the collected styles are dropped.
            if (grid != null) {
                grid.setCellStyle(cellStyleList);
            }
        }
    }

    /**
     * 根据状态编码返回显示颜色。
     * 状态规则：0=红色（异常），1=红色（重复数据），3=红色（已禁用），2=橙色（未审核）。
     */
    private String resolveStatusColor(String code) {
        // Compares raw codes rather than translated text, so it works on values taken straight
        // from CompQueryResultRow. A null code returns null.
        if ("0".equals(code)    // 异常数据
            || "1".equals(code) // 重复数据
            || "3".equals(code)) {  // 已禁用
            return COLOR_RED;
        }
        if ("2".equals(code)) {         // 未审核
            return COLOR_ORANGE;
        }
        return null;
    }

    /**
     * 获取指定字段的状态编码（用于上色判定）。
     */
    private String getStatusCodeForCol(CompQueryResultRow row, String col) {
        // Maps each of the eight colored columns to its getter. The keys must match statusCols in
        // applyCellStyles, and an unknown key returns null, so that column gets no color.
        switch (col) {
            case "entrymaterialstatus":  return row.getMaterialStatus();
            case "entrypurchasestatus":  return row.getPurchaseStatus();
            case "entrysalestatus":      return row.getSaleStatus();
            case "entryinventorystatus": return row.getInventoryStatus();
            case "entryproducstatus":    return row.getMftStatus();
            case "entryqualitystatus":   return row.getInspectStatus();
            case "entrycalstatus":       return row.getCalcStatus();
            case "entryplanstatus":      return row.getPlanStatus();
            default: return null;
        }
    }

    // ==================== 状态翻译 ====================

    /**
     * 将状态编码翻译为可读名称，未识别的编码原样返回。
     */
    private String translateStatusCode(String code, String colKey) {
        // A null code stays null, which leaves the cell blank.
        if (code == null) {
            return null;
        }
        switch (code) {
            case "-1":   return ResManager.loadKDString("√", "MaterialCompQueryFormPlugin_18", SYSTEM_TYPE);
            case "6":    return ResManager.loadKDString("无数据", "MaterialCompQueryFormPlugin_19", SYSTEM_TYPE);
            case "2":    return ResManager.loadKDString("未审核", "MaterialCompQueryFormPlugin_17", SYSTEM_TYPE);
            case "3":    return ResManager.loadKDString("已禁用", "MaterialCompQueryFormPlugin_16", SYSTEM_TYPE);
            case "0":    return ResManager.loadKDString("异常数据", "MaterialCompQueryFormPlugin_14", SYSTEM_TYPE);
            case "1":    return ResManager.loadKDString("重复数据", "MaterialCompQueryFormPlugin_15", SYSTEM_TYPE);
            // Code 4 joins 无 with the column's function name, so entrysalestatus gives 无销售职能. Code
            // 5 joins 未开启可 with the short name, so entrypurchasestatus gives 未开启可采购.
            case "4":    return ResManager.loadKDString("无", "MaterialCompQueryFormPlugin_20", SYSTEM_TYPE) + getColOrgFuncName(colKey);
            case "5":    return ResManager.loadKDString("未开启可", "MaterialCompQueryFormPlugin_21", SYSTEM_TYPE) + getColShortName(colKey);
            // A code outside the listed set is shown as its raw text.
            default:     return code;
        }
    }

    /**
     * 获取分录列对应的业务组织职能的完整中文名。
     * 示例：entrypurchasestatus → 采购职能；entrysalestatus → 销售职能
     */
    private String getColOrgFuncName(String colKey) {
        // entryplanstatus, entrymaterialstatus and a null key all fall to the generic 对应职能 text.
        if (colKey == null) {
            return ResManager.loadKDString("对应职能", "MaterialCompQueryFormPlugin_28", SYSTEM_TYPE);
        }
        switch (colKey) {
            case "entrypurchasestatus":  return ResManager.loadKDString("采购职能", "MaterialCompQueryFormPlugin_22", SYSTEM_TYPE);
            case "entrysalestatus":      return ResManager.loadKDString("销售职能", "MaterialCompQueryFormPlugin_23", SYSTEM_TYPE);
            case "entryinventorystatus": return ResManager.loadKDString("库存职能", "MaterialCompQueryFormPlugin_24", SYSTEM_TYPE);
            case "entryproducstatus":    return ResManager.loadKDString("生产职能", "MaterialCompQueryFormPlugin_25", SYSTEM_TYPE);
            case "entryqualitystatus":   return ResManager.loadKDString("质检职能", "MaterialCompQueryFormPlugin_26", SYSTEM_TYPE);
            case "entrycalstatus":       return ResManager.loadKDString("核算职能", "MaterialCompQueryFormPlugin_27", SYSTEM_TYPE);
            default:                     return ResManager.loadKDString("对应职能", "MaterialCompQueryFormPlugin_28", SYSTEM_TYPE);
        }
    }

    /**
     * 获取分录列对应业务信息的短名称（用于"未开启可xx"格式）。
     * 示例：entrypurchasestatus → 采购；entrysalestatus → 销售
     */
    private String getColShortName(String colKey) {
        // Only five columns have a short name. entrycalstatus, entryplanstatus and the others
        // return an empty string, so code 5 in those columns shows only the 未开启可 prefix.
        if (colKey == null) {
            return "";
        }
        switch (colKey) {
            case "entrypurchasestatus":  return ResManager.loadKDString("采购", "MaterialCompQueryFormPlugin_29", SYSTEM_TYPE);
            case "entrysalestatus":      return ResManager.loadKDString("销售", "MaterialCompQueryFormPlugin_30", SYSTEM_TYPE);
            case "entryinventorystatus": return ResManager.loadKDString("库存", "MaterialCompQueryFormPlugin_31", SYSTEM_TYPE);
            case "entryproducstatus":    return ResManager.loadKDString("生产", "MaterialCompQueryFormPlugin_32", SYSTEM_TYPE);
            case "entryqualitystatus":   return ResManager.loadKDString("质检", "MaterialCompQueryFormPlugin_33", SYSTEM_TYPE);
            default:                     return "";
        }
    }

    /** 安全解析Object为boolean */
    private boolean parseBooleanValue(Object obj) {
        // A non-Boolean value goes through Boolean.parseBoolean on its text, so only "true" in any
        // letter case counts. For example, "TRUE" gives true and "1" gives false.
        if (obj == null) {
            return false;
        }
        if (obj instanceof Boolean) {
            return (Boolean) obj;
        }
        return Boolean.parseBoolean(obj.toString());
    }

    // ==================== 刷新 ====================

    /** 刷新操作 — 重新执行查询 */
    private void doRefresh() {
        // Refresh repeats the full query path with the current form values, including validation
        // and rate limiting.
        doQuery();
    }

    // ==================== 必填校验 ====================

    /** 校验必填字段 */
    private boolean validateRequiredFields() {
        // 创建组织必填
        Object createOrg = this.getModel().getValue("createorg");
        // Stops at the first empty field, so only one message shows at a time. materialto is not
        // required.
        if (isValueEmpty(createOrg)) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("创建组织不能为空。", "MaterialCompQueryFormPlugin_08", SYSTEM_TYPE));
            return false;
        }
        // 使用组织必填
        Object useOrg = this.getModel().getValue("useorg");
        if (isValueEmpty(useOrg)) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("使用组织不能为空。", "MaterialCompQueryFormPlugin_09", SYSTEM_TYPE));
            return false;
        }
        // 物料编码从必填
        Object materialFrom = this.getModel().getValue("materialfrom");
        if (isValueEmpty(materialFrom)) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("物料编码从不能为空。", "MaterialCompQueryFormPlugin_10", SYSTEM_TYPE));
            return false;
        }
        return true;
    }

    /** 判断字段值是否为空（null 或空集合） */
    private boolean isValueEmpty(Object value) {
        // Only null and an empty collection count as empty. A single DynamicObject or any other
        // non-null value counts as present.
        if (value == null) {
            return true;
        }
        if (value instanceof DynamicObjectCollection) {
            return ((DynamicObjectCollection) value).isEmpty();
        }
        return false;
    }

    /** 数据量校验 */
    private boolean validateDataVolume() {
        // 获取使用组织数量
        Object useOrg = this.getModel().getValue("useorg");
        // The limit applies to using organizations times materials, multiplied in long so large
        // counts cannot overflow an int. For example, 5 organizations with 7000 materials gives
        // 35000, which is above 30000, so the query is refused with a tip.
        int orgCount = 0;
        if (useOrg instanceof DynamicObjectCollection) {
            orgCount = ((DynamicObjectCollection) useOrg).size();
        } else if (useOrg instanceof DynamicObject) {
            orgCount = 1;
        }
        if (orgCount == 0) {
            orgCount = 1; // 未取到使用组织时按1个计算
        }
        // 估算物料数量
        int materialCount = estimateMaterialCount();
        // 使用组织数量 * 物料数量
        if ((long) orgCount * materialCount > 30000L) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("查询数据量超过3万条（组织数×物料数），请缩小查询范围。",
                    "MaterialCompQueryFormPlugin_11", SYSTEM_TYPE));
            return false;
        }
        return true;
    }

    /** 估算物料数量 */
    private int estimateMaterialCount() {
        // Estimates how many materials the query covers. Several start materials count as their
        // number, a start and end pair is counted in the database over the number range, a start
        // alone counts as 1, and no start counts all materials of the creating organization.
        Object materialFrom = this.getModel().getValue("materialfrom");
        Object materialTo = this.getModel().getValue("materialto");
        Object createOrgIdVal = this.getModel().getValue("createorg");
        Long createOrgId = parseOrgId(createOrgIdVal);
        if (materialFrom instanceof DynamicObjectCollection) {
            DynamicObjectCollection fromCol = (DynamicObjectCollection) materialFrom;
            if (fromCol.size() > 1) {
                return fromCol.size(); // 多选物料编码从
            }
            if (fromCol.size() == 1) {
                DynamicObject fbasedataid = fromCol.get(0).getDynamicObject("fbasedataid");
                if (fbasedataid != null && materialTo instanceof DynamicObject) {
                    // 单选物料编码从 + 物料编码至：通过number范围查询实际物料数量
                    String numberFrom = fbasedataid.getString("number");
                    String numberTo = ((DynamicObject) materialTo).getString("number");
                    // The range includes both ends and is limited to the creating organization. If
                    // the end number sorts below the start, the count is 0.
                    QFilter orgFilter = new QFilter("createorg", "=", createOrgId);
                    QFilter rangeFilter = new QFilter("number", ">=", numberFrom)
                            .and(new QFilter("number", "<=", numberTo));
                    return ORM.create().count(MaterialCompQueryFormPlugin.class.getName(), "bd_material", new QFilter[]{orgFilter, rangeFilter});
                }
                return 1; // 只有物料编码从（无物料编码至），估算为1条
            }
        } else if (materialFrom instanceof DynamicObject) {
            if (materialTo instanceof DynamicObject) {
                // 物料编码从 + 物料编码至：通过number范围查询实际物料数量
                String numberFrom = ((DynamicObject) materialFrom).getString("number");
                String numberTo = ((DynamicObject) materialTo).getString("number");
                QFilter orgFilter = new QFilter("createorg", "=", createOrgId);
                QFilter rangeFilter = new QFilter("number", ">=", numberFrom)
                        .and(new QFilter("number", "<=", numberTo));
                return ORM.create().count(MaterialCompQueryFormPlugin.class.getName(), "bd_material", new QFilter[]{orgFilter, rangeFilter});
            }
            return 1; // 只有物料编码从（无物料编码至），估算为1条
        }
        // 未选物料编码从时，按创建组织统计物料数量
        if (createOrgId != null) {
            QFilter orgFilter = new QFilter("createorg", "=", createOrgId);
            return ORM.create().count(MaterialCompQueryFormPlugin.class.getName(), "bd_material", new QFilter[]{orgFilter});
        }
        return 0;
    }

    /** 从Object解析组织ID（兼容Long、DynamicObject、DynamicObjectCollection） */
    private Long parseOrgId(Object orgValue) {
        // Accepts a raw id, a single record, or a multi-select collection, of which only the first
        // organization's id is returned. An empty collection or any other type gives null.
        if (orgValue instanceof Long) {
            return (Long) orgValue;
        }
        if (orgValue instanceof DynamicObject) {
            return ((DynamicObject) orgValue).getLong("id");
        }
        if (orgValue instanceof DynamicObjectCollection) {
            DynamicObjectCollection collection = (DynamicObjectCollection) orgValue;
            if (!collection.isEmpty()) {
                return collection.get(0).getDynamicObject("fbasedataid").getLong("id");
            }
        }
        return null;
    }
}
