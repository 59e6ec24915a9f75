/*
 * Guards and launches material assignment from a base-data list. beforeItemClick screens the
 * assign and unassigned-query toolbar buttons: rows must be selected and still stored, a business
 * org must be cached in the page cache under "createOrg", and that org must be enabled and not
 * frozen in the entity's control view; each button then runs its own checks. itemClick opens the
 * matching modal form once the click was not cancelled. checkAssignDatas stores the validator's
 * control strategy in a field that showNewAssignForm reads, so the assign check must run before
 * that form opens. The permitted-org map and the permission result are loaded lazily and then kept
 * in fields for the life of the plugin instance.
 */
package kd.bd.master.bdctrl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.utils.FieldPropUtils;
import kd.bos.bd.validator.AbstractBaseDataPreValidator;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.bdctrl.validator.BaseDataAssignPreValidator;
import kd.bos.form.plugin.bdctrl.validator.TreeBaseDataAssignPreValidator;
import kd.bos.list.BillList;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListCache;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class MaterialBaseDataListPlugin extends AbstractListPlugin {
    private static final Log LOGGER = LogFactory.getLog(MaterialBaseDataListPlugin.class);
    private static final String ORGVIEWSCHEMENUMBER = "orgViewSchemeNumber";
    private static final String ORG_ENTITY = "bos_org";
    public static final String ENTITYID_ORG_STRUCTURE = "bos_org_structure";
    private static final String ASSIGN_QUERY_CALLBACK = "assignQueryCallBack";
    public static final String PRO_CREATEORG = "createOrg";// 业务组织
    public static final String BILLLISTAP = "billlistap";
    public static final String TBLASSIGN = "tbl_material_assign";
    private static final String BTN_BD_UN_ASSIGN_SEARCH = "tbl_material_unassign_search";
    public static final String USEORG = "useorg"; // 业务组织
    public static final String USEORGID = "useOrgId"; // 业务组织id
    public static final String ENTITYNUMBER = "entityNumber";
    public static final String ASSIGN = "assign";
    public static final String VIEWID = "view.id";
    private static final String ASSIGN_SEARCH = "assign_search";// 拟分配
    private static final String ASSIGN_CANCEL = "assign_cancel";// 取消分配
    private static final String KEY_DATA_STRATEGY = "bd_ctrl_strategy";
    /**
     * Set only by checkAssignDatas from the pre-validator and read by showNewAssignForm; it stays
     * null until an assign check has run, and the value "1" makes the assign form root its org
     * tree at the current org.
     */
    private String assignQueryCtrlStrategy;
    /**
     * Filled lazily by showAssignForm through getAllUseOrg; beforeItemClick consults it only when
     * no business org is cached.
     */
    private Map<Long, String> allUseOrg = null;// 当前用户有权限的全部业务组织
    /**
     * Cached by getPermOrg on its first call and reused afterwards, even if later calls pass
     * another app or entity.
     */
    private HasPermOrgResult permOrg = null;
    private static final String NUMBER = "number";
    private static final String SERVICE_APP_ID = "ServiceAppId";
    private static final String SYSTEM_TYPE = "bd-master-formplugin";
    private static final String TREE_TYPE = "treetype";
    private static final String APP_ID = "appId";
    private static final String ORG_ID = "org.id";
    private static final String STRUCTURE_ISCTRLUNIT = "structure.isctrlunit";

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Each early return below also cancels the event, so itemClick never runs for a rejected
        // click.
        String itemKey = evt.getItemKey();
        BillList billList = this.getView().getControl(BILLLISTAP);
        ListSelectedRowCollection rows = billList.getSelectedRows();
        Set<String> itemKeys = new HashSet<>(Arrays.asList(
                TBLASSIGN,
                BTN_BD_UN_ASSIGN_SEARCH));
        // Both buttons act on selected rows, so an empty selection is rejected before any database
        // work.
        if (itemKeys.contains(itemKey) && rows.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "MaterialBaseDataListPlugin_0", SYSTEM_TYPE, new Object[0]));
            evt.setCancel(true);
            return;
        }

        // Counts how many of the selected ids still exist; for example 3 selected rows where one
        // was deleted elsewhere give a count of 2, which differs from 3 and cancels the click.
        if (itemKeys.contains(itemKey) && !rows.isEmpty()) {
            Object[] pks = rows.getPrimaryKeyValues();
            QFilter idFil = new QFilter("id", "in", pks);
            int count = ORM.create().count(this.getClass().getName(), this.getEntityNumber(), new QFilter[]{idFil});
            if (count != pks.length) {
                this.getView().showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "MaterialBaseDataListPlugin_1", SYSTEM_TYPE, new Object[0]));
                evt.setCancel(true);
                return;
            }
        }

        // The business org id is kept as a string in the page cache; an empty value means no org
        // is chosen.
        String orgCache = this.getPageCache().get(PRO_CREATEORG);
        if (StringUtils.isEmpty(orgCache)) {
            if (itemKeys.contains(itemKey)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择业务组织。", "MaterialBaseDataListPlugin_2", SYSTEM_TYPE, new Object[0]));
                evt.setCancel(true);
            }

            // With no org cached, checkBizOrgEmpty shows its own tip and returns true for the two
            // buttons, and false for any other key.
            if (CollectionUtils.isEmpty(this.allUseOrg) && checkBizOrgEmpty(itemKey)) {
                evt.setCancel(true);
            }

            // Returns for every item key when no org is cached, so the disabled-org check and the
            // per-button checks below never run without an org.
            return;
        }

        Long orgId = null;
        if (StringUtils.isNotEmpty(orgCache)) {
            orgId = Long.valueOf(orgCache);
        }

        // Rejects the click when the org is disabled or frozen in the control view; see
        // checkAvailableOpWithOrgDisable for the cases that count as available.
        if (orgId != null && !checkAvailableOpWithOrgDisable(orgId)) {
            this.getView().showTipNotification(ResManager.loadKDString("当前组织为禁用/封存状态。", "MaterialBaseDataListPlugin_3", SYSTEM_TYPE, new Object[0]));
            evt.setCancel(true);
            return;
        }

        // Lower-casing with a fixed locale makes the match independent of the user's locale.
        switch(itemKey.toLowerCase(Locale.ENGLISH)) {
        case "tbl_material_assign":
            List<Long> rowIds = new ArrayList<>(rows.size());
            rows.forEach((r) -> {
                rowIds.add((Long)r.getPrimaryKeyValue());
            });
            // The master-id check runs first, so the pre-validator is skipped once a row with a
            // zero master id is found; the click is cancelled when the validator returns false.
            if (!this.checkMasterIdNotEmpty(rows)) {
                evt.setCancel(true);
            } else {
                evt.setCancel(!this.checkAssignDatas(rowIds, ASSIGN));
            }
            break;
        case "tbl_material_unassign_search":
            // Checks functional permission against the fixed app "basedata" and entity
            // "bd_material" rather than the list's own entity.
            this.beforeItemClickUNAssignSearch(evt, orgId, "basedata", "bd_material");
        }

    }

    /**
     * Queries whether any selected id has a zero value in the entity's master-id property; a
     * single such row blocks the whole selection.
     */
    private boolean checkMasterIdNotEmpty(ListSelectedRowCollection rows) {
        String masterIdPropName = BaseDataServiceHelper.getMasterIdPropName(this.getEntityNumber());
        QFilter[] filters = new QFilter[]{new QFilter("id", "in", rows.getPrimaryKeyValues()), new QFilter(masterIdPropName, "=", 0)};
        if (QueryServiceHelper.exists(this.getEntityNumber(), filters)) {
            this.getView().showTipNotification(ResManager.loadKDString("存在masterid为0的异常数据，请联系管理员修复数据。", "MaterialBaseDataListPlugin_4", SYSTEM_TYPE, new Object[0]));
            return false;
        } else {
            return true;
        }
    }

    /**
     * Runs only for clicks that beforeItemClick did not cancel, so the cached org and the
     * validator result are already in place here.
     */
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey().toLowerCase();
        BillList billList = this.getView().getControl(BILLLISTAP);
        ListSelectedRowCollection rows = billList.getSelectedRows();
        Set<String> itemKeys = new HashSet<>(Arrays.asList(
                TBLASSIGN,
                BTN_BD_UN_ASSIGN_SEARCH));
        if (itemKeys.contains(itemKey) && rows.isEmpty()) {
            return;
        }
        switch(itemKey) {
        case "tbl_material_unassign_search":
            // 未分配查询
            showAssignForm(rows, "bd_material_unassig_query");
            break;
        case "tbl_material_assign":
            showNewAssignForm();
            break;
        }
    }

    /**
     * 打开分配查询页面
     * @param rows           所选数据行集合
     * @param formId        要打开的页面的id，决定是否附加组织过滤
     */
    private void showAssignForm(ListSelectedRowCollection rows, String formId) {
        // Builds the custom parameters of the query form: the selected ids, the resolved app id,
        // the cached org id and the entity number.
        Map<String, Object> params = new HashMap<>(16);
        List<Long> ids = new ArrayList<>(rows.size());
        rows.forEach(row -> ids.add((Long)row.getPrimaryKeyValue()));
        String entityNumber = getEntityNumber();
        params.put("ids", ids);
        params.put(APP_ID, getAppId());
        // beforeItemClick has already cancelled the click when the cached org is empty, so the
        // value here holds a number.
        params.put(USEORGID, Long.valueOf(getPageCache().get(PRO_CREATEORG)));
        params.put(ENTITYNUMBER, entityNumber);
        // Only the unassigned-query form gets a serialized org filter; it limits its orgs to those
        // in allUseOrg, and an empty map yields an "in" filter over an empty list.
        if ("bd_material_unassig_query".equals(formId)) {
            List<Long> orgIds = new ArrayList<>(10);
            // Loaded once; getAllUseOrg returns an empty map rather than null, so later calls
            // reuse even an empty result.
            if (null == allUseOrg) {
                allUseOrg = getAllUseOrg();
            }
            if (null != allUseOrg) {
                orgIds.addAll(allUseOrg.keySet());
            }
            params.put("viewOrgFilter", new QFilter("id", "in", orgIds).toSerializedString());
        }

        CloseCallBack callBack = new CloseCallBack(this, ASSIGN_QUERY_CALLBACK);
        showForm(formId, params, callBack, ShowType.Modal);
    }

    /**
     * Opens the assign form as a list over bos_org and passes it the control view number and tree
     * type, the current org, the stored control strategy, this list's page id and entity, and the
     * app id. It returns without opening anything when the entity has no control view.
     */
    private void showNewAssignForm() {
        String entity = this.getEntityNumber();
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        if (null == ctrlView) {
            return;
        }
        Long currentOrgId = Long.valueOf(getPageCache().get(PRO_CREATEORG));
        ListShowParameter parameter = ShowFormHelper.createShowListForm(ORG_ENTITY, true);
        parameter.setFormId("bd_materia_assign");
        parameter.setCustomParam(ORGVIEWSCHEMENUMBER, ctrlView.getString("number"));
        parameter.setCustomParam("orgFuncId", ctrlView.getString(TREE_TYPE));
        parameter.setCustomParam("isOrgF7TitleCustomized", Boolean.TRUE);
        parameter.setCustomParam(USEORGID, currentOrgId);
        parameter.setCustomParam(KEY_DATA_STRATEGY, this.assignQueryCtrlStrategy);
        parameter.setCustomParam("dataListPageId", getView().getPageId());
        parameter.setCustomParam(ENTITYNUMBER, entity);
        parameter.setCustomParam(SERVICE_APP_ID, getView().getFormShowParameter().getAppId());
        parameter.setF7ClickByFilter(true);
        // Under strategy "1" the org tree is rooted at the current org.
        if ("1".equals(assignQueryCtrlStrategy)) {
            parameter.setCustomParam("rootId", currentOrgId);
        }
        // Reuses the list filter parameter when one exists, then replaces its filter so only orgs
        // whose structure is a control unit are listed.
        ListFilterParameter listFilterParameter = parameter.getListFilterParameter();
        if (null == listFilterParameter) {
            listFilterParameter = new ListFilterParameter();
            parameter.setListFilterParameter(listFilterParameter);
        }
        listFilterParameter.setFilter(new QFilter(STRUCTURE_ISCTRLUNIT, "=", Boolean.TRUE));
        getView().showForm(parameter);
    }

    /**
     * Sets a batch size of 5000 on every operation; for the "assign" operation it reruns the
     * pre-validator on the current selection and cancels the operation when validation fails.
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        operate.getOption().setVariableValue("batchop_batchsize", String.valueOf(5000));
        this.getPageCache().get(PRO_CREATEORG);
        String operateType = operate.getType().toLowerCase();
        switch(operateType) {
        case "assign":
            BillList billList = this.getView().getControl(BILLLISTAP);
            ListSelectedRowCollection rows = billList.getSelectedRows();
            List<Long> ids = new ArrayList<>(rows.size());
            Iterator<ListSelectedRow> rowIterator = rows.iterator();

            while(rowIterator.hasNext()) {
                ListSelectedRow row = rowIterator.next();
                ids.add((Long)row.getPrimaryKeyValue());
            }

            args.cancel = !this.checkAssignDatas(ids, ASSIGN);
        default:
        }
    }

    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
    }

    /**
     * In lookup mode the default label is returned directly; otherwise the display name of the
     * entity's "useorg" property is used, with the same default label when the entity number is
     * empty or the property is absent.
     */
    private LocaleString getBizOrgName() {
        LocaleString orgPropertyName = null;
        ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
        if (listShowParameter.isLookUp()) {
            return new LocaleString(ResManager.loadKDString("业务组织", "MaterialBaseDataListPlugin_5", SYSTEM_TYPE, new Object[0]));
        } else {
            String entityType = this.getEntityNumber();
            if (!StringUtils.isEmpty(entityType)) {
                DynamicObjectType dt = EntityMetadataCache.getDataEntityType(entityType);
                BasedataProp orgProp = (BasedataProp)dt.getProperties().get("useorg");
                if (orgProp != null) {
                    orgPropertyName = orgProp.getDisplayName();
                }
            }

            if (orgPropertyName == null) {
                orgPropertyName = new LocaleString(ResManager.loadKDString("业务组织", "MaterialBaseDataListPlugin_5", SYSTEM_TYPE, new Object[0]));
            }

            return orgPropertyName;
        }
    }

    @Override
    public void afterBindData(EventObject e) {

        super.afterBindData(e);
    }


    /**
     * The list's bill form id is resolved through the form configuration to its entity type id,
     * and the two can differ; each call repeats the metadata lookup.
     */
    private String getEntityNumber() {
        String entity = ((AbstractListView)this.getView()).getBillFormId();
        entity = FormMetadataCache.getFormConfig(entity).getEntityTypeId();
        return entity;
    }


    /**
     * Adds the current app id as "ServiceAppId" so the opened form knows the calling app, then
     * shows the form with the given open style and optional close callback.
     */
    private void showForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType) {
        FormShowParameter param = new FormShowParameter();
        param.getOpenStyle().setShowType(showType);
        param.setFormId(formId);
        params.put(SERVICE_APP_ID, this.getView().getFormShowParameter().getAppId());
        if (params != null) {
            param.setCustomParams(params);
        }

        if (closeCallBack != null) {
            param.setCloseCallBack(closeCallBack);
        }

        this.getView().showForm(param);
    }

    /**
     * After each search in the filter container the tree root is refreshed, so the tree matches
     * the new filter.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        FilterContainer filterContainer = this.getControl("filtercontainerap");
        filterContainer.addAfterSearchClickListener(searchClickEvent -> this.refreshTreeRootNode());
    }

    /**
     * Acts only when the list has a tree view whose group property needs a tree refresh and is a
     * parent base-data property; otherwise each guard returns without change.
     */
    private void refreshTreeRootNode() {
        ITreeListView treeListView = ((ListView)getView()).getTreeListView();
        if (null == treeListView) {
            return;
        }
        ITreeModel treeModel = treeListView.getTreeModel();
        if (null == treeModel) {
            return;
        }
        GroupProp prop = treeModel.getGroupProp();
        if (null == prop) {
            return;
        }
        if (!prop.isNeedRefreshTree()) {
            return;
        }
        if (!((Object) prop instanceof ParentBasedataProp)) {
            return;
        }
        TreeNode root = treeModel.getRoot();
        // Reloads the root in the model and then in the view, so the view shows the model's fresh
        // children.
        treeModel.refreshNode(root.getId());
        treeListView.refreshTreeNode(root.getId(), Boolean.FALSE);
        Object currentId = treeModel.getCurrentNodeId();
        if (currentId == null) {
            return;
        }
        // Looks for the previously current node under the refreshed root, passing 20 as the second
        // argument; a node that is no longer found is not focused.
        TreeNode afterNode = root.getTreeNode(currentId.toString(), 20);
        focusNode(treeListView, afterNode);
    }

    /**
     * Clears the tree filter stored in the list cache before focusing, so the list is no longer
     * narrowed by an earlier node, then expands the node's parent and focuses the node.
     */
    private void focusNode(ITreeListView treeListView, TreeNode node) {
        if (null == node || null == treeListView) {
            return;
        }
        ListCache listCache = new ListCache(getPageCache());
        FilterParameter treeListFilterParameter = listCache.getTreeListFilterParameter();
        treeListFilterParameter.getQFilters().clear();
        listCache.setTreeListFilterParameter(treeListFilterParameter);
        //设置选中节点
        TreeView treeView = treeListView.getTreeView();
        if (null != treeView) {
            treeView.expand(node.getParentid());
            treeView.focusNode(node);
        }
    }

    /**
     * Passes the cached business org to the opened bill as a string under "useorgId"; "createorg"
     * is copied as a Long only when this list itself was opened with that parameter.
     */
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        BillShowParameter param = e.getParameter();
        String useOrgID = getPageCache().get(PRO_CREATEORG);
        param.setCustomParam("useorgId", useOrgID);
        Object createOrgId = this.getView().getFormShowParameter().getCustomParam("createorg");
        Optional.ofNullable(createOrgId).ifPresent((orgId) -> {
            param.setCustomParam("createorg", Long.valueOf(orgId.toString()));
        });
    }

    /**
     * With no cached org it shows a tip and returns false; this path is reachable from
     * beforeDoOperation, which does not check the cache first.
     */
    private boolean checkAssignDatas(List<Long> ids, String type) {
        String createOrg = this.getPageCache().get(PRO_CREATEORG);
        if (createOrg == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择数据。", "MaterialBaseDataListPlugin_6", SYSTEM_TYPE, new Object[0]));
            return false;
        } else {
            String entity = this.getEntityNumber();
            Long orgId = Long.valueOf(createOrg);
            // Only the "assign" type is validated; any other type returns true.
            if (ASSIGN.equals(type)) {
                boolean success;
                AbstractBaseDataPreValidator validator;
                // Tree-type entities use the tree validator, which also receives the org id; both
                // validators then check the ids against the app and org.
                if (BaseDataCommonService.isTreeType(entity)) {
                    validator = new TreeBaseDataAssignPreValidator(
                            this.getView(), entity, ASSIGN, orgId);
                } else {
                    validator = new BaseDataAssignPreValidator(this.getView(), entity, ASSIGN);
                }
                success = validator.validateDataWithSpecificOpType(getAppId(), orgId, ids);
                // Stored even when validation fails, so the field always holds the latest
                // validator's strategy.
                this.assignQueryCtrlStrategy = validator.getAssignQueryCtrlStrategy();
                return success;
            } else {
                return true;
            }
        }
    }

    /**
     * Resolves the form's app number to an app id; if that lookup throws, it falls back to the app
     * id in the entity metadata, and a blank app number returns null.
     */
    private String getAppId() {
        MainEntityType met = EntityMetadataCache.getDataEntityType(this.getEntityNumber());
        String appNumber = this.getView().getFormShowParameter().getAppId();
        String appId = null;
        if (!StringUtils.isBlank(appNumber)) {
            try {
                appId = AppMetadataCache.getAppInfo(appNumber).getId();
            } catch (Exception ex) {
                appId = met.getAppId();
            }
        }

        return appId;
    }

    /**
     * Returns true when the org row is missing, false when the org is disabled, and otherwise
     * depends on the freeze flag of the org's structure row in the control view. For example, an
     * enabled org whose structure row has isfreeze true returns false; with no structure row it
     * returns true.
     */
    private boolean checkAvailableOpWithOrgDisable(Long orgId) {
        DynamicObject org = QueryServiceHelper.queryOne(ORG_ENTITY, "enable", new QFilter[]{new QFilter("id", "=", orgId)});
        if (Objects.isNull(org)) {
            return true;
        }
        if (!org.getBoolean("enable")) {
            return false;
        }
        String entityId = ((AbstractListView)this.getView()).getEntityTypeId();
        // Falls back to view id 16 when the entity has no control view.
        long viewId = 16L;
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityId);
        if (Objects.nonNull(ctrlView)) {
            viewId = ctrlView.getLong("id");
        }
        String selectFields = "isfreeze";
        QFilter filter = new QFilter(ORG_ID, "=", orgId);
        filter.and(VIEWID, "=", viewId);
        DynamicObject orgStructure = QueryServiceHelper.queryOne(ENTITYID_ORG_STRUCTURE, selectFields, new QFilter[]{filter});
        if (Objects.isNull(orgStructure)) {
            return true;
        }
        boolean isFreeze = orgStructure.getBoolean("isfreeze");
        return !isFreeze;
    }

    /**
     * Only the two assign buttons are checked; for them an empty cached org shows a tip naming the
     * business-org field and returns true so the caller cancels.
     */
    private boolean checkBizOrgEmpty(String itemKey) {
        Set<String> itemKeys = new HashSet<>(Arrays.asList(new String[]{BTN_BD_UN_ASSIGN_SEARCH, TBLASSIGN}));
        if (!itemKeys.contains(itemKey)) {
            return false;
        } else {
            String useOrg = this.getPageCache().get(PRO_CREATEORG);
            if (StringUtils.isEmpty(useOrg)) {
                String bizOrgName = this.getBizOrgName().getLocaleValue();
                String msg = ResManager.loadKDString("%s为空，请联系管理员授权或检查有权组织是否为管控单元。", "MaterialBaseDataListPlugin_7", SYSTEM_TYPE, new Object[0]);
                this.getView().showTipNotification(String.format(msg, bizOrgName));
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * A null permission result gives an empty map, so no org query is run in that case.
     */
    private Map<Long, String> getAllUseOrg() {
        String appId = this.getAppId();
        String entityNumber = this.getEntityNumber();
        HasPermOrgResult result = this.getPermOrg(appId, entityNumber);
        return result == null ? Collections.emptyMap() : this.getAllUseOrg(entityNumber, result);
    }

    /**
     *
     * @param entityType     实体编码
     * @param result        当前用户有权限结果集
     * @return             <code>Map<Long, String> allUseOrg</code>
     *                      key为当前用户有权限的业务组织id，value为组织名称，
     *                      冻结或禁用的业务组织排在后边。
     */
    private Map<Long, String> getAllUseOrg(String entityType, HasPermOrgResult result) {
        // Collects the orgs whose structure in the control view (view id 16 when there is none) is
        // an enabled control unit. Unless the user has permission on every org, the set is cut to
        // the permitted orgs, and a control plugin may add one more filter.
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityType);
        Long viewId = null == ctrlView ? 16L : ctrlView.getLong("id");
        QFilter structureFilter = new QFilter("structure.view.id", "=", viewId);
        structureFilter.and(new QFilter(STRUCTURE_ISCTRLUNIT, "=", Boolean.TRUE));
        structureFilter.and("structure.viewenable", "=", Boolean.TRUE);
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(QFilter.join("id", "structure.vieworg"));
        filters.add(structureFilter);
        if (!result.hasAllOrgPerm()) {
            filters.add(new QFilter("id", "in", result.getHasPermOrgs()));
        }

        IBaseDataCtrlPlugin baseDataCtrlPlugin = BaseDataServiceHelper.getBaseDataCtrlPlugin(entityType);
        if (baseDataCtrlPlugin != null) {
            QFilter extendOrgFilter = baseDataCtrlPlugin.getExtendOrgQFilter();
            if (null != extendOrgFilter) {
                filters.add(extendOrgFilter);
            }
        }
        Map<Long, String> orgNameMap = new LinkedHashMap<>(16);
        Map<Long, String> orgNameDisableMap = new LinkedHashMap<>(16);

        // Rows come back ordered by the configured org sort schema after formatSort adapts it to a
        // field of bos_org or its structure.
        String orgSort = OrgUnitServiceHelper.getOrgSortSchema();
        String formatSort = this.formatSort(orgSort);
        // The alias lets the freeze flag of the joined structure be read as "isfreeze" from each
        // row.
        String selectFields = FieldPropUtils.getSelectField(new String[]{"id", "name", "structure.isfreeze isfreeze", "enable"});
        try (DataSet ds = ORM.create().queryDataSet(this.getClass().getName(), ORG_ENTITY, selectFields, filters.toArray(new QFilter[0]), formatSort)) {
            for (Row row : ds) {
                Long orgId = row.getLong("id");
                Boolean isFreeze = row.getBoolean("isfreeze");
                Boolean enable = row.getBoolean("enable");
                if (null != orgId) {
                    // 冻结或禁用的组织单独收集，排在后面
                    if (!Boolean.TRUE.equals(isFreeze) && !Boolean.FALSE.equals(enable)) {
                        orgNameMap.put(orgId, row.getString("name"));
                    } else {
                        orgNameDisableMap.put(orgId, row.getString("name"));
                    }
                }
            }
        }
        // 组装 启禁用
        if (!orgNameDisableMap.isEmpty()) {
            // Frozen or disabled orgs are appended after the active ones while each group keeps
            // its sort order; for example active A, frozen B, active C yield A, C, B.
            orgNameMap.putAll(orgNameDisableMap);
        }
        return orgNameMap;
    }

    /**
     * 根据bos_org和bos_org_structure中是否存在orgSort排序字段格式化orgSort
     * @param orgSort    排序字段
     * @return          <code>String sort</code>
     *        sort 排序字段加格式前缀，或者取默认值
     *
     */
    private String formatSort(String orgSort) {
        // Uses the schema field as is when bos_org has it, prefixes it with "structure." when only
        // the org structure has it, and falls back to "id" otherwise; for example a field present
        // only on the structure, "x", becomes "structure.x".
        boolean isOrgProperty = BaseDataCommonService.isPropertyExists(
                BusinessDataServiceHelper.newDynamicObject(ORG_ENTITY), orgSort);
        String sort;
        if (isOrgProperty) {
            sort = orgSort;
        } else {
            boolean isStructureProperty = BaseDataCommonService.isPropertyExists(
                    BusinessDataServiceHelper.newDynamicObject(ENTITYID_ORG_STRUCTURE), orgSort);
            sort = isStructureProperty ? "structure." + orgSort : "id";
        }
        return sort;
    }
    /**
     * 当有权限信息结果集为空时，即未查询过，查询权限信息结果集
     * @param appId         appId
     * @param entity        entity
     * @return              <code>HasPermOrgResult permOrg</code>
     */
    private HasPermOrgResult getPermOrg(String appId, String entity) {
        // The first call queries the permitted orgs of the current user for the app and entity
        // with the given permission item id and caches the result.
        if (null == this.permOrg) {
            long userId = RequestContext.get().getCurrUserId();
            this.permOrg = PermissionServiceHelper.getAllPermOrgs(userId, appId, entity, "47150e89000000ac");
        }

        return this.permOrg;
    }
    /**
     * 校验当前组织的分配功能权限，无权限时取消操作
     */
    private void beforeItemClickUNAssignSearch(BeforeItemClickEvent evt, Long orgId, String appId, String entityName){
        // A result of 0 is treated as no permission: the error names the caption of the
        // bd_material form and the click is cancelled.
        int permRes = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                "DIM_ORG", orgId, appId, entityName, "80513208000000ac"
        );
        if (0 == permRes) {
            String caption = FormMetadataCache.getFormConfig(entityName).getCaption().getLocaleValue();
            this.getView().showErrorNotification(
                    String.format(ResManager.loadKDString("您没有“%s”的“分配”操作的功能权限。",
                            "MaterialBaseDataListPlugin_8", SYSTEM_TYPE, new Object[0]), caption));
            evt.setCancel(true);
        }
    }
}
