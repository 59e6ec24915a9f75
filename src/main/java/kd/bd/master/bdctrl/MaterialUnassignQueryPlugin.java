/*
 * Lists, for the org picked in a left-hand org tree, the base data records that the chosen
 * assigning org could still hand to it, and assigns the rows the user selects. initialize makes
 * one of three list controls active according to the entity kind, and afterCreateNewData builds an
 * org tree pruned to control units. Each tree click, tree search or change of assigning org runs
 * queryData, which builds a QFilter and stores it serialized in the page cache; setFilter then
 * reads it back whenever the list reloads. Assigning validates the selection, adds tree ancestors,
 * works out the receiving orgs and calls AssignService. The result is then either handed to a
 * background job or shown in a result form. Search terms, search position, the list filter and the
 * ticked business-info keys all live in the page cache between requests.
 */
package kd.bd.master.bdctrl;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import kd.bd.master.bdctrl.handler.DefaultResponseHandler;
import kd.bd.master.bdctrl.task.MaterialBizInfoLargeAssignmentTask;
import kd.bd.master.bdctrl.vo.MaterialAssignResult;
import kd.bd.master.helper.GenerateMaterialBizInfoHelper;
import kd.bd.master.helper.bdctrl.MaterialAssignHelper;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bd.common.BaseDataCommon;
import kd.bos.bd.ctsy.utils.CtsyDBUtils;
import kd.bos.bd.log.enums.BDCtrlOperateSource;
import kd.bos.bd.log.helper.BDCtrlLogHelper;
import kd.bos.bd.service.AssignQueryService;
import kd.bos.bd.service.AssignService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.service.TreeBaseDataCommonService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.plugin.bdctrl.helper.BaseDataAssignServiceHelper;
import kd.bos.form.plugin.bdctrl.helper.BaseDataCommonServiceHelper;
import kd.bos.form.plugin.bdctrl.validator.BaseDataAssignPreValidator;
import kd.bos.form.plugin.bdctrl.validator.TreeBaseDataAssignPreValidator;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.list.query.impl.CountQuery;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.org.model.OrgTreeBuildType;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * 未分配数据查询及分配界面
 *
 */
public class MaterialUnassignQueryPlugin extends AbstractTreeListPlugin implements TreeNodeClickListener, SetFilterListener {

    /**
     * 左侧树视图
     */
    public static final String TREEVIEW = "treeviewap";
    /**
     * 实体元数据编号常量
     */
    public static final String ENTITYNUMBER = "entityNumber";
    /**
     * 非树非物料信息标准单据页面控件标识
     */
    public static final String BILLLISTAP = "billlistap";
    /**
     * Page cache keys for the keyword search: search writes the chosen field names and values as
     * JSON arrays under them, and packSearchFilter reads them back on every query.
     */
    public static final String FILEDLIST = "filedList";
    public static final String SEARCHFILED = "searchfiled";
    private static final String SYSTEM_TYPE = "bd-master-formplugin";
    public static final String STATUS = "status";
    /**
     * Filled in initialize from the show parameter's app id and later placed into the background
     * job parameters; executeAssign uses a separate local value taken from the custom parameter
     * "appId".
     */
    private String appId;
    private static final String SEARCH_TEXT_KEY = "searchTextKey";
    private static final String SELECTED_NODE_KEY = "selectedNodeKey";
    private static final String BTN_ASSIGN = "btn_assign";
    /**
     * 树样式的单据页面控件标识
     */
    private static final String TREE_BILL_LIST = "billlistap2";
    /**
     * 功能实体信息样式的单据页面控件标识
     */
    private static final String BDMATERIALINFO_BILL_LIST = "billlistap3";
    private static final String KEY_BILL_LIST_SEARCH = "searchap";
    private static final String KEY_TREE_SEARCH = "searchap_tree";
    /**
     * Big-object cache key holding the pruned org tree as JSON; initOrgNode writes it and
     * refreshBySearchOrg reads it to find matches without querying orgs again.
     */
    private static final String CACHE_ALL_ORG = "cache_all_org";
    private static final String KEY_ASSIGN_ORG = "assignorg";
    /**
     * 缓存过滤条件
     */
    private static final String CACHE_BILL_LIST_FILTER = "idFilter";
    /**
     * Page cache key for a JSON array of the business-info property names that are currently
     * ticked; propertyChanged maintains it and handlerAfterMaterialAssignAction decides between
     * the synchronous and job paths from it.
     */
    private static final String ASSIGN_BIZINFO_LIST = "assignBizInfoList";
    /**
     * Rebuilt on each assign click to map a selected primary key to its number, so the assign
     * error notice can name records by number.
     */
    private Map<Long, String> idNumMap;

    /**
     * Business-info checkbox keys that selectall toggles and that propertyChanged counts when
     * deciding whether selectall should be ticked; initialize fills it.
     */
    private List<String> ALL_BIZINFO_LIST = new ArrayList<>();

    /**
     * 是否存在物料计划
     */
    private final boolean HAS_PLANINFO = GenerateMaterialBizInfoHelper.isExtistEntity("mpdm_materialplan");

    /**
     * bizInfo与物料Id对应map
     */
    private Map<Long, Long> bizInfoIdToMaterialIdMap = new HashMap<>();

    @Override
    public void initialize() {
        super.initialize();
        // Loads the business-info keys. When the material plan entity is absent, the calc-info
        // checkbox is hidden and the list switches to the variant without plan info, so the
        // select-all count ignores it.
        ALL_BIZINFO_LIST.addAll(BdCtrlConsts.MATERIAL_BUSINESS_LIST);
        //无物料计划时隐藏计划信息
        if (!HAS_PLANINFO) {
            this.getView().setVisible(false, new String[]{"bd_materialcalinfo"});
            ALL_BIZINFO_LIST = BdCtrlConsts.MATERIAL_BUSINESS_LIST_WITHOUT_PLANINFO;
        }

        FormShowParameter parameter = this.getView().getFormShowParameter();
        String entityNumber = (String) parameter.getCustomParam(ENTITYNUMBER);
        boolean isTreeType = BaseDataCommonService.isTreeType(entityNumber);
        boolean isMaterialInfo = BaseDataCommonService.isOtherMasterIdType(entityNumber);

        // getBillList also registers a provider listener on the tree list. Each listener installs
        // a ListDataProviderImpl only when no provider has been set yet, and the one added here
        // passes true for every non-tree kind, so those lists load data.
        BillList billList = this.getBillList(entityNumber, isTreeType, isMaterialInfo);
        billList.addCreateListDataProviderListener(args -> {
            IListDataProvider provider = args.getListDataProvider();
            if (null == provider) {
                args.setListDataProvider(new ListDataProviderImpl(!isTreeType));
            }
        });
        // Only the control that matches the entity kind is shown, using the same priority as both
        // getBillList methods: tree first, then master-id info, then the standard list.
        if (isTreeType) {
            this.getView().setVisible(true, new String[]{TREE_BILL_LIST});
            this.getView().setVisible(false, new String[]{BILLLISTAP});
            this.getView().setVisible(false, new String[]{BDMATERIALINFO_BILL_LIST});
        } else if (isMaterialInfo) {
            this.getView().setVisible(true, new String[]{BDMATERIALINFO_BILL_LIST});
            this.getView().setVisible(false, new String[]{TREE_BILL_LIST});
            this.getView().setVisible(false, new String[]{BILLLISTAP});
        } else {
            this.getView().setVisible(true, new String[]{BILLLISTAP});
            this.getView().setVisible(false, new String[]{BDMATERIALINFO_BILL_LIST});
            this.getView().setVisible(false, new String[]{TREE_BILL_LIST});
        }
        FormShowParameter fsp = getView().getFormShowParameter();
        // This runs after the visibility setup and stores the app id used for job parameters.
        this.appId = fsp.getAppId();
    }

    /**
     * Binds all three list controls to the entity so that any of them can display it, and returns
     * the active one by the tree, info, standard priority. The tree list gets a provider whose
     * needLoad equals isTreeType.
     */
    private BillList getBillList(String entityNumber, boolean isTreeType, boolean isMaterialInfo) {
        BillList billList = this.getControl(BILLLISTAP);
        billList.setBillFormId(entityNumber);

        BillList treeBillList = this.getControl(TREE_BILL_LIST);
        treeBillList.setBillFormId(entityNumber);
        treeBillList.addCreateListDataProviderListener(args -> {
            IListDataProvider provider = args.getListDataProvider();
            if (null == provider) {
                args.setListDataProvider(new ListDataProviderImpl(isTreeType));
            }
        });
        BillList bdBillList = this.getControl(BDMATERIALINFO_BILL_LIST);
        bdBillList.setBillFormId(entityNumber);
        if (isTreeType)
            return treeBillList;
        else if (isMaterialInfo)
            return bdBillList;
        return billList;
    }

    /**
     * Recomputes the entity kind from the custom parameter on every call. This is why
     * registerListener, refresh, queryData and executeAssign all reach the same control that
     * initialize made visible.
     */
    private BillList getBillList() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String entityNumber = (String) parameter.getCustomParam(ENTITYNUMBER);
        boolean isTreeType = BaseDataCommonService.isTreeType(entityNumber);
        boolean isMaterialInfo = BaseDataCommonService.isOtherMasterIdType(entityNumber);
        if (isTreeType) {
            return this.getControl(TREE_BILL_LIST);
        } else if (isMaterialInfo) {
            return this.getControl(BDMATERIALINFO_BILL_LIST);
        }
        return this.getControl(BILLLISTAP);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_ASSIGN);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String entityNumber = (String) parameter.getCustomParam(ENTITYNUMBER);
        // 过滤条件
        BillList billList = getBillList();
        // setFilter is registered only on the active list, so only that list gets the cached
        // filter from queryData pushed into it.
        billList.addSetFilterListener(this);

        TreeView tvLeft = this.getControl(TREEVIEW);
        tvLeft.addTreeNodeClickListener(this);

        Search treeSearch = this.getControl(KEY_TREE_SEARCH);
        treeSearch.addEnterListener(this);

        OrgEdit orgEdit = this.getControl(KEY_ASSIGN_ORG);
        // Restricts the assigning-org picker. With no control view for the entity it adds an
        // id-in-empty filter, so nothing can be picked. Otherwise it passes the view scheme and
        // function type, applies any viewOrgFilter sent by the caller, and then narrows the choice
        // by permission.
        orgEdit.addBeforeF7SelectListener(event -> {
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityNumber);

            if (null == ctrlView) {
                event.addCustomQFilter(new QFilter("id", "in", Collections.emptyList()));
            } else {
                showParameter.setCustomParam("orgViewSchemeNumber", ctrlView.getString("number"));
                showParameter.setCustomParam("orgFuncId", ctrlView.getString("treetype"));
                //获取反控带过来的过滤条件listFilterParameter
                ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
                if (null == listFilterParameter) {
                    listFilterParameter = new ListFilterParameter();
                    showParameter.setListFilterParameter(listFilterParameter);
                }
                Object param = this.getView().getFormShowParameter().getCustomParam("viewOrgFilter");
                if (null != param) {
                    listFilterParameter.setFilter(QFilter.fromSerializedString(param.toString()));
                }
                long userId = RequestContext.get().getCurrUserId();
                MainEntityType met = EntityMetadataCache.getDataEntityType(entityNumber);
                String appNumber = getView().getFormShowParameter().getAppId();
                String appId = null;
                // Resolves the app number into an app id through AppMetadataCache. If that lookup
                // throws, it falls back to the entity's own app id; a blank app number leaves
                // appId null.
                if (!StringUtils.isBlank(appNumber)) {
                    try {
                        appId = AppMetadataCache.getAppInfo(appNumber).getId();
                    } catch (Exception ex) {
                        appId = met.getAppId();
                    }
                }
                // Asks for every org where the current user holds the given permission item on
                // this entity; the item id is passed as it stands.
                HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, appId, entityNumber,
                        "80513208000000ac");
                // A null result is treated as no permission. setFilter then replaces any
                // viewOrgFilter applied above with org = -1.
                if (result == null) {
                    //用户没有权限
                    listFilterParameter.setFilter(new QFilter("org", "=", -1));
                } else {
                    List<QFilter> filters = new ArrayList<>();
                    // Users who hold all-org permission skip the id restriction. The control-unit
                    // restriction is always added, and setQFilters keeps the viewOrgFilter set
                    // through setFilter.
                    if (!result.hasAllOrgPerm()) {
                        filters.add(new QFilter("id", "in", result.getHasPermOrgs()));
                    }
                    //过滤掉非业务单元
                    filters.add(new QFilter("structure.isctrlunit", "=", Boolean.TRUE));
                    listFilterParameter.setQFilters(filters);
                }
            }
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String entityNumber = (String) parameter.getCustomParam(ENTITYNUMBER);
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityNumber);

        // Without a control view, the method returns before the tree is built or any query runs,
        // so the tree stays empty.
        if (null == ctrlView) {
            return;
        }
        // A missing useOrgId parameter becomes 0. The value is put into the assigning-org field
        // before the tree and list are loaded, because queryData reads it.
        Long useOrgId = Long.valueOf(Objects.toString(parameter.getCustomParam("useOrgId"), "0"));
        this.getModel().setValue(KEY_ASSIGN_ORG, useOrgId);
        this.initOrgTree((Long) ctrlView.getPkValue());

        // Passing false makes queryData write the filter straight into the list's filter parameter
        // instead of forcing a list refresh. The first selected tree node is used; if none is
        // reported, the list is cleared.
        this.refresh(false);
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        Search search = (Search) searchEnterEvent.getSource();
        // Keyword search over the list: only the first search-field group is read, and its field
        // names and values are cached as JSON. A null field list clears both keys, so
        // packSearchFilter stops filtering.
        if (KEY_BILL_LIST_SEARCH.equals(search.getKey())) {
            List<Map<String, Object>> searchFields = searchEnterEvent.getSearchFields();
            if (searchFields != null) {
                List<String> filedList = (List<String>) searchFields.get(0).get("fieldName");
                List<String> text = (List<String>) searchFields.get(0).get("value");
                String fileStr = SerializationUtils.toJsonString(filedList);
                String value = SerializationUtils.toJsonString(text);
                this.getPageCache().put(FILEDLIST, fileStr);
                this.getPageCache().put(SEARCHFILED, value);
            } else {
                this.getPageCache().put(FILEDLIST, null);
                this.getPageCache().put(SEARCHFILED, null);
            }
            this.refresh(true);

        } else if (KEY_TREE_SEARCH.equals(search.getKey())) {
            // 根据树探测条件查询
            String searchText = searchEnterEvent.getText();
            // A blank tree search resets the match cursor, so the next non-blank search starts
            // again from the first match.
            if (StringUtils.isBlank(searchText)) {
                this.getPageCache().remove(SEARCH_TEXT_KEY);
                this.getPageCache().remove(SELECTED_NODE_KEY);
                this.getView().showTipNotification(ResManager.loadKDString("请输入查询关键字。", "UnassignTreeQueryPlugin_0", "bos-bd-formplugin"));
            } else {
                this.refreshBySearchOrg(searchText);
            }
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        Object nodeId = evt.getNodeId();
        // Clicking an org node reloads the list with records assignable to that org.
        this.queryData(String.valueOf(nodeId), true);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Runs each time the list queries. It discards any custom filters and uses only the filter
        // that the latest queryData serialized into the cache.
        String idFilterStr = this.getPageCache().get(CACHE_BILL_LIST_FILTER);
        QFilter idFilter = QFilter.fromSerializedString(idFilterStr);
        e.getCustomQFilters().clear();
        e.getCustomQFilters().add(idFilter);
        super.setFilter(e);
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);
        String key = e.getKey();
        // selectall ticks or unticks every business-info box. The calc-info box follows it only in
        // mode "1" (asynchronous generate); see getHandleType.
        if ("selectall".equals(key)) {
            boolean all = (boolean) e.getValue();
            ALL_BIZINFO_LIST.forEach(entity -> getModel().setValue(entity, all));
            String handletype = this.getHandleType();
            if ("1".equals(handletype))
                getModel().setValue("bd_materialcalinfo", all);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String propName = e.getProperty().getName();
        IFormView view = this.getView();
        String handletype = this.getHandleType();
        // Cached list of ticked business-info keys; it is null until something has been ticked or
        // an asynchronous mode was switched on.
        String cacheStr = view.getPageCache().get(ASSIGN_BIZINFO_LIST);
        List<String> list = JSON.parseArray(cacheStr, String.class);
        // Changing the assigning org reloads the list, because both the filter and the assign
        // button's visibility depend on it.
        if (KEY_ASSIGN_ORG.equals(property.getName())) {
            this.refresh(true);
        } else if (ALL_BIZINFO_LIST.contains(propName) || ("bd_materialcalinfo".equals(propName) && "1".equals(handletype))) {
            // The first change's new value decides whether the key is added to or removed from the
            // cached list; adding skips duplicates.
            boolean add = (boolean) e.getChangeSet()[0].getNewValue();
            if (null == list) {
                list = new ArrayList<>();
            }
            if (add) {
                if (!list.contains(propName)) {
                    list.add(propName);
                }
                // selectall is ticked once every box is in the list. With five business-info keys,
                // mode "0" needs 5 entries; any other mode needs 6, the extra one being
                // bd_materialcalinfo.
                boolean selectAllFlg = "0".equals(handletype) ? (list.size() == ALL_BIZINFO_LIST.size()) : (list.size() == ALL_BIZINFO_LIST.size() + 1);
                view.getModel().setValue("selectall", selectAllFlg);
                view.getPageCache().put(ASSIGN_BIZINFO_LIST, JSON.toJSONString(list));
            } else {
                // Unticking any single box always unticks selectall as well.
                view.getModel().setValue("selectall", false);
                list.remove(propName);
                view.getPageCache().put(ASSIGN_BIZINFO_LIST, JSON.toJSONString(list));
            }
        }
        // Switching on either asynchronous mode ticks selectall and every business-info box. When
        // the cache is still empty it is seeded with all keys. Calc info is added in mode "1" and
        // removed and unticked otherwise.
        if ((!handletype.isEmpty()) && ("handlergengerate".equals(propName) || "handlerassign".equals(propName))) {
            view.getModel().setValue("selectall", true);
            ALL_BIZINFO_LIST.forEach(entity -> getModel().setValue(entity, true));
            list = JSON.parseArray(view.getPageCache().get(ASSIGN_BIZINFO_LIST), String.class);
            if (null == list) {
                list = new ArrayList<>(ALL_BIZINFO_LIST);
            }
            if ("1".equals(handletype)) {
                if (!list.contains("bd_materialcalinfo")) {
                    list.add("bd_materialcalinfo");
                }
                getModel().setValue("bd_materialcalinfo", true);
            } else {
                list.remove("bd_materialcalinfo");
                getModel().setValue("bd_materialcalinfo", false);
            }
            view.getPageCache().put(ASSIGN_BIZINFO_LIST, JSON.toJSONString(list));
        } else if (handletype.isEmpty()) {
            view.getPageCache().remove(ASSIGN_BIZINFO_LIST);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        if (BTN_ASSIGN.equals(control.getKey())) {
            this.executeAssign();
        }
    }

    private void executeAssign() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String entity = (String) parameter.getCustomParam(ENTITYNUMBER);
        // 检查是否已经开启跨租户主数据域管控，如果已经开启，分配界面需要禁用工具栏上的分配按钮，调用此接口进行返回异常数据
        if (CtsyDBUtils.ctsyBaseDataUseOnly(entity)) {
            this.getView().showTipNotification(ResManager.loadKDString("开启了跨租户主数据域管控，当前操作不支持，请到集团租户执行。",
                    "MaterialUnassignQueryPlugin_2", SYSTEM_TYPE));
            return;
        }

        boolean isTreeType = BaseDataCommonService.isTreeType(entity);
        BillList billList = getBillList();
        //获取选择的数据行
        ListSelectedRowCollection selectRows = billList.getSelectedRows();
        if (selectRows.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要分配的数据。",
                    "MaterialUnassignQueryPlugin_1", SYSTEM_TYPE));
            return;
        }
        // Keys are parsed through their string form, so any numeric primary key type becomes a
        // Long. Duplicate keys collapse into one entry.
        idNumMap = new HashMap<>(selectRows.size());
        for (ListSelectedRow row : selectRows) {
            idNumMap.put(Long.valueOf(String.valueOf(row.getPrimaryKeyValue())), row.getNumber());
        }
        List<Long> dataIds = new ArrayList<>(idNumMap.keySet());

        Object value = this.getModel().getValue(KEY_ASSIGN_ORG);
        // With no assigning org, the click does nothing and shows no message.
        if (Objects.isNull(value)) {
            return;
        }
        // The field may hold either a DynamicObject or a raw id. Without an object, the org name
        // falls back to the id text.
        Long useOrgId = value instanceof DynamicObject ? (Long) ((DynamicObject) value).getPkValue() : Long.valueOf(value.toString());
        String useOrgName = value instanceof DynamicObject ? ((DynamicObject) value).getString("name") : value.toString();
        // 前端校验
        BaseDataAssignPreValidator validator;
        // Tree entities use a validator that is also given the assigning org; both validators
        // check the data ids before anything is changed.
        if (isTreeType) {
            validator = new TreeBaseDataAssignPreValidator(this.getView(), entity, "assign", useOrgId);
        } else {
            validator = new BaseDataAssignPreValidator(this.getView(), entity, "assign");
        }
        String appId = (String) parameter.getCustomParam("appId");
        if (!validator.validateDataWithSpecificOpType(appId, useOrgId, dataIds)) {
            return;
        }
        // 校验被分配数据，如果是树类型的数据，需要把其上级也算上
        if (isTreeType) {
            // For tree data the assign set is replaced by the nodes fillAllSupDataNode returns, so
            // the assigned records can include ancestors that were never selected.
            dataIds = this.fillAllSupDataNode(entity, dataIds, useOrgId);
        }
        // 被分配到的组织列表
        String strategy = validator.getAssignQueryCtrlStrategy();
        // The validator's query strategy decides whether only the selected org receives the data
        // or also the orgs between it and the assigning org.
        List<Long> orgIds = this.getReceiveDataOrgIds(entity, strategy, useOrgId);

        // The limit multiplies the number of selected rows, not the ancestor-expanded ids, by the
        // number of receiving orgs. For example, 500 rows times 201 orgs is 100500, which is
        // rejected.
        if (selectRows.size() * orgIds.size() > 100000) {
            this.getView().showTipNotification(ResManager.loadKDString("数据量超出限制，请确保物料与组织的组合总数不超过100000。"
                    , "MaterialUnassignQueryPlugin_4", SYSTEM_TYPE));
            return;
        }

        BDCtrlLogHelper.setLogSourceType(BDCtrlOperateSource.INTERFACE_OP);
        AssignService assignService = new AssignService(entity, false);
        BaseDataResponse response = assignService.assign(useOrgId, appId, new HashSet<>(dataIds), new HashSet<>(orgIds), false);

        // Success with an empty result map counts as a clean assign and goes on to
        // post-processing. Otherwise the result map and idNumMap are passed to the error notice.
        if (response.isSuccess() && CollectionUtils.isEmpty(response.getResult())) {
            this.handlerAfterMaterialAssignAction(response, new HashSet<>(dataIds), new HashSet<>(orgIds), useOrgId, useOrgName, appId);
        } else {
            Map<Long, Map<Long, String>> checkAssignRes = response.getResult();
            BaseDataAssignServiceHelper.noticeAfterAssignError(checkAssignRes, idNumMap, this.getView());
        }

        // Reloads the list so that the records just assigned drop out of the unassigned view.
        this.refresh(true);
    }

    private List<Long> fillAllSupDataNode(String entity, List<Long> dataIds, Long useOrgId) {
        // 收集所有上级节点id
        TreeBaseDataCommonService service = new TreeBaseDataCommonService(entity);
        // If the entity allows assigning non-detail nodes, the service supplies the complete node
        // set for the selection. An empty answer keeps the original ids.
        if (TreeBaseDataCommonService.isAssignUnDetail(entity)) {
            List<Long> integrityNodeIds = service.getIntegrityNodeIds(new HashSet<>(dataIds), useOrgId);
            return integrityNodeIds.isEmpty() ? dataIds : integrityNodeIds;
        }
        // 存在明细节点要校验
        QFilter[] filters = {new QFilter("id", "in", dataIds)};
        DynamicObjectCollection collection = QueryServiceHelper.query(entity, "id, number, longnumber, isleaf", filters);

        // Only leaf rows are passed to getAllTreeNode. The ids it returns replace the whole
        // selection, and the original ids are kept only when it returns nothing.
        List<DynamicObject> leafNodes = new ArrayList<>(collection.size());

        for (DynamicObject data : collection) {
            if (data.getBoolean("isleaf")) {
                leafNodes.add(data);
            }
        }
        Map<Long, String> treeIdsMap = service.getAllTreeNode(leafNodes, useOrgId);
        return treeIdsMap.isEmpty() ? dataIds : new ArrayList<>(treeIdsMap.keySet());
    }

    private List<Long> getReceiveDataOrgIds(String entity, String strategy, Long assignOrgId) {
        TreeView treeView = getView().getControl(TREEVIEW);
        List<String> selectOrgIds = treeView.getTreeState().getSelectedNodeId();
        // The first selected tree node is the receiving target.
        Long selectOrgId = Long.valueOf(selectOrgIds.get(0));
        // Strategy "2" sends the data only to the selected org.
        if ("2".equals(strategy)) {
            return new ArrayList<>(Collections.singletonList(selectOrgId));
        }
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        // Looks up the superiors of the selected org in the control view. If there are none, only
        // the selected org receives the data.
        List<Long> supperOrgIds = OrgUnitServiceHelper.getAllSuperiorOrgs(ctrlView.getString("number"), selectOrgId);
        if (CollectionUtils.isEmpty(supperOrgIds)) {
            return new ArrayList<>(Collections.singletonList(selectOrgId));
        }
        // Keeps the superiors listed after the assigning org, then appends the target. For
        // example, superiors [A, B, C] with assigning org A give [B, C, target]. If A is absent,
        // indexOf returns -1, index becomes 0, and every superior is kept.
        int index = supperOrgIds.indexOf(assignOrgId) + 1;
        List<Long> orgIds = new ArrayList<>(supperOrgIds.subList(index, supperOrgIds.size()));
        orgIds.add(selectOrgId);
        return orgIds;
    }

    private void initOrgNode(OrgTreeParam param, TreeNode rootNode, Long viewId) {
        // 业务单元 + 配置的组织
        SqlBuilder builder = new SqlBuilder();
        // Collects the control-unit org ids of this view as strings, because TreeNode ids are
        // strings and removeUnCuOrgNode compares against them.
        builder.append("select forgid from t_org_structure where fisctrlunit = '1' and fviewid = ?;", viewId);
        Set<String> cuOrgIds = DB.query(DBRoute.basedata, builder, rs -> {
            Set<String> result = new HashSet<>(16);
            while (rs.next()) {
                result.add(rs.getString("forgid"));
            }
            return result;
        });
        param.setId(Long.parseLong(rootNode.getId()));
        List<TreeNode> children = OrgUnitServiceHelper.getTreeChildren(param);
        // The root itself is kept without this check; only its descendants are pruned.
        this.removeUnCuOrgNode(children, cuOrgIds);
        if (CollectionUtils.isEmpty(children)) {
            rootNode.setChildren(null);
        } else {
            rootNode.addChildren(children);
        }
        // Caches the pruned tree so refreshBySearchOrg can search the same nodes that are
        // displayed.
        this.getView().getPageCache().putBigObject(CACHE_ALL_ORG, SerializationUtils.toJsonString(rootNode));
    }

    private void removeUnCuOrgNode(List<TreeNode> nodes, Set<String> cuOrgIds) {
        if (CollectionUtils.isEmpty(nodes)) {
            return;
        }
        Iterator<TreeNode> iterator = nodes.iterator();
        while (iterator.hasNext()) {
            TreeNode node = iterator.next();
            // A non-control-unit node is dropped together with its whole subtree, including any
            // control units beneath it.
            if (!cuOrgIds.contains(node.getId())) {
                iterator.remove();
                continue;
            }
            this.removeUnCuOrgNode(node.getChildren(), cuOrgIds);
            // Emptied child lists become null, the same way initOrgNode treats a root left without
            // children.
            if (CollectionUtils.isEmpty(node.getChildren())) {
                node.setChildren(null);
            }
        }
    }

    private void refreshBySearchOrg(String searchText) {
        String orgString = this.getPageCache().getBigObject(CACHE_ALL_ORG);
        if (StringUtils.isBlank(orgString)) {
            this.getView().showTipNotification(ResManager.loadKDString("组织不存在。",
                    "MaterialUnassignQueryPlugin_3", SYSTEM_TYPE));
            return;
        }
        TreeNode rootNode = SerializationUtils.fromJsonString(orgString, TreeNode.class);
        // Collects up to BaseDataCommon.BATCH_MAX nodes whose text matches, in the order the
        // cached tree yields them.
        List<TreeNode> treeNodes = rootNode.getTreeNodeListByText(new LinkedList<>(), searchText, BaseDataCommon.BATCH_MAX);
        if (CollectionUtils.isEmpty(treeNodes)) {
            this.getView().showTipNotification(ResManager.loadKDString("组织不存在。",
                    "MaterialUnassignQueryPlugin_3", SYSTEM_TYPE));
            return;
        }
        TreeView treeView = this.getView().getControl(TREEVIEW);
        String oldSearchText = this.getPageCache().get(SEARCH_TEXT_KEY);
        // A new search text jumps to the first match, expanding its parent so it is visible, and
        // records both the text and the node as the cursor.
        if (!searchText.equals(oldSearchText)) {
            // 真正需要查询树
            TreeNode focusNode = treeNodes.get(0);
            // 展开父节点
            treeView.expand(focusNode.getParentid());
            //展示该节点
            String nodeId = focusNode.getId();
            treeView.showNode(nodeId);
            // 定位到指定树节点
            treeView.focusNode(focusNode);
            this.getPageCache().put(SEARCH_TEXT_KEY, searchText);
            this.getPageCache().put(SELECTED_NODE_KEY, nodeId);
            this.queryData(nodeId, true);
        } else {
            // 定位下一个查询树
            String lastSelectedNodeId = this.getPageCache().get(SELECTED_NODE_KEY);
            // Repeating the same text moves the cursor to the next match and wraps around. With 3
            // matches and the cursor on index 2, it goes to index 0. If the last node is no longer
            // among the matches, nothing changes.
            for (int i = 0; i < treeNodes.size(); i++) {
                TreeNode node = treeNodes.get(i);
                String nodeId = node.getId();
                if (nodeId.equals(lastSelectedNodeId)) {
                    // 下一个节点，如果已经不存在，则从头开始
                    int index = i + 1 >= treeNodes.size() ? 0 : i + 1;
                    // 真正需要查询树
                    TreeNode focusNode = treeNodes.get(index);
                    //展示该节点
                    String focusNodeId = focusNode.getId();
                    treeView.expand(focusNodeId);
                    treeView.showNode(focusNodeId);
                    // 定位到指定树节点
                    treeView.focusNode(focusNode);
                    this.getPageCache().put(SELECTED_NODE_KEY, focusNodeId);
                    this.queryData(focusNodeId, true);
                    return;
                }

            }
        }
    }

    private void refresh(boolean needRefresh) {
        TreeView treeView = this.getControl(TREEVIEW);
        List<String> orgIds = treeView.getTreeState().getSelectedNodeId();
        // Only the first selected node is used. With no selection, the list is emptied instead of
        // queried.
        if (!orgIds.isEmpty()) {
            this.queryData(orgIds.get(0), needRefresh);
        } else {
            BillList billList = getBillList();
            billList.clearSelection();
            billList.clearEntryState();
            billList.clearData();
        }
    }

    private void queryData(String selectedOrg, boolean needRefresh) {
        BillList billList = getBillList();
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String entityNumber = (String) parameter.getCustomParam(ENTITYNUMBER);
        Object value = this.getModel().getValue(KEY_ASSIGN_ORG);
        // Without an assigning org, the list is cleared and an id-in-empty filter is cached, so a
        // later setFilter still returns no rows.
        if (Objects.isNull(value)) {
            billList.clearSelection();
            billList.clearEntryState();
            billList.clearData();
            this.getPageCache().put(CACHE_BILL_LIST_FILTER, new QFilter("id", "in", Collections.emptyList()).toSerializedString());
            if (needRefresh) {
                billList.refresh();
            }
            return;
        }
        String useOrgId = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue().toString() : value.toString();
        //设置按钮是否显示
        this.getView().setVisible(!(selectedOrg.equals(useOrgId)), new String[]{"btn_assign"});
        QFilter filter;

        // New-model entities get their unassigned-data filter from AssignQueryService. Older ones
        // build it here from the usage table.
        if(BaseDataCommonService.isNewModel(entityNumber)) {
            AssignQueryService service = new AssignQueryService(entityNumber);
            filter = service.queryUnAssignDataFilter(Long.valueOf(selectedOrg), Long.valueOf(useOrgId));
        } else {
            filter = getBillListFilterOnOldModel(selectedOrg, entityNumber, useOrgId);
        }

        // 搜索条件过滤
        filter = this.packSearchFilter(filter, entityNumber);
        // The filter is cached before any refresh because billList.refresh leads to setFilter,
        // which reads it back.
        this.getPageCache().put(CACHE_BILL_LIST_FILTER, filter.toSerializedString());
        billList.clearSelection();
        if (needRefresh) {
            billList.refresh();
        } else {
            // 重新加载数据
            billList.getFilterParameter().getQFilters().clear();
            billList.getFilterParameter().getQFilters().add(filter);
        }
    }

    /**
     * 基础资料分配界面列表查询数据方法
     */
    private QFilter getBillListFilterOnOldModel(String selectedOrg, String entityNumber, String useOrgId) {
        // Assigning an org's data to itself yields a filter that matches nothing.
        if (selectedOrg.equals(useOrgId)) {
            return new QFilter("id", "in", Collections.emptyList());
        }
        BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType(entityNumber);
        // 分配组织
        Long assignOrgId = Long.valueOf(useOrgId);
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityNumber);

        List<Long> superOrgList = OrgUnitServiceHelper.getAllSuperiorOrgs(ctrlView.getString("number"), Long.parseLong(selectedOrg));
        List<QFilter> filters = new ArrayList<>(5);
        String billStatusKey = dt.getBillStatus();
        // The status condition applies only when the entity has a bill status field stored in the
        // database; in that case only audited (C) records are listed.
        boolean isIgnoreStatus = StringUtils.isBlank(billStatusKey) || dt.getProperty(billStatusKey).isDbIgnore();

        if (!isIgnoreStatus) {
            // 非忽略审批状态字段，只查询审批通过的数据
            filters.add(new QFilter(billStatusKey, "=", BillStatus.C.name()));
        }
        // 低级查询高级
        if (superOrgList.contains(assignOrgId)) {
            filters.add(this.getGraduallyFilter(entityNumber, dt, superOrgList, assignOrgId, Long.valueOf(selectedOrg)));
        } else {
            // Otherwise only private records (strategy 2) created by the assigning org qualify,
            // and only those that are their own master. Records already in the usage table for the
            // selected org are excluded.
            filters.add(new QFilter("ctrlstrategy", "=", "2"));
            filters.add(new QFilter("createorg", "=", assignOrgId));
            filters.add(QFilter.of("id = " + BaseDataServiceHelper.getMasterIdPropName(entityNumber)));
            filters.add(QFilter.sqlExpress("id", "not in",
                    "(select fdataid from " + dt.getAlias() + "_U where fuseorgid = " + selectedOrg + ")"));
        }
        // The conditions are ANDed in the order they were added; the list always has at least one
        // entry.
        QFilter filter = filters.get(0);
        for (int i = 1; i < filters.size(); i++) {
            filter = filter.and(filters.get(i));
        }
        return filter;
    }

    /**
     * 渐进分配的数据过滤条件
     *
     * @param entity      实体编码
     * @param dt          动态实体
     * @param supperOrgIds 上级组织id list
     */
    private QFilter getGraduallyFilter(String entity, BillEntityType dt, List<Long> supperOrgIds, Long assignOrgId, Long selectOrgId) {
        // 所有可分配的数据
        Set<Long> assignOrgDataIs = new HashSet<>(16);
        // 当前组织被分配的数据
        Set<Long> selectOrgDataIds = new HashSet<>(16);
        // 主数据id字段名
        String masterIdFieldName = BaseDataServiceHelper.getMasterIdFieldName(entity);
        DBRoute route = DBRoute.of(dt.getDBRouteKey());
        String tableName = dt.getAlias() + "_" + "U";
        SqlBuilder builder = new SqlBuilder();
        // 查询逻辑，所有当前分配组织可分配的数据区当前组织被分配的数据
        builder.append("select u.fdataid id, u.fuseorgid orgId from").append(tableName)
                .append(" u join ").append(dt.getAlias()).append("t on t.fid = u.fdataid").append(" where t.fctrlstrategy in ('1', '2') and")
                .appendIn("u.fuseorgid", Arrays.asList(assignOrgId, selectOrgId))
                .append("and not exists (select tx.fid from").append(dt.getAlias())
                .append(" tx where tx.fid != tx.").append(masterIdFieldName).append(" and tx.fctrlstrategy = '2' and t.fid = tx.fid")
                .append("and tx.fcreateorgid = ?)", assignOrgId);
        try (DataSet ds = DB.queryDataSet(this.getClass().getName(), route, builder)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                if (assignOrgId.equals(row.getLong("orgId"))) {
                    assignOrgDataIs.add(row.getLong("id"));
                } else {
                    selectOrgDataIds.add(row.getLong("id"));
                }
            }
        }
        // 排除已分配给所选组织的数据
        assignOrgDataIs.removeIf(selectOrgDataIds::contains);
        // An id-in filter over the empty set matches no rows.
        if (assignOrgDataIs.isEmpty()) {
            // 没有可分配的数据
            return new QFilter("id", "in", assignOrgDataIs);
        }
        // 移除其他组织创建的私有数据
        builder = new SqlBuilder();
        // Private master records created by any org other than the assigning org are removed from
        // the candidates.
        builder.append("select fid from").append(dt.getAlias()).append("where fctrlstrategy = '2' and fid = ")
                .append(masterIdFieldName).append("and fcreateorgid != ?;", assignOrgId);
        List<Long> freeList = DB.query(route, builder, rs -> {
            List<Long> dataIs = new ArrayList<>(10);
            while (rs.next()) {
                dataIs.add(rs.getLong("fid"));
            }
            return dataIs;
        });
        assignOrgDataIs.removeAll(freeList);
        if (assignOrgDataIs.isEmpty() || selectOrgDataIds.isEmpty()) {
            // 没有可分配的数据
            return new QFilter("id", "in", assignOrgDataIs);
        }
        // Covers records created by the selected org or any of its superiors; they are grouped by
        // master id further down.
        Set<Long> orgIds = new HashSet<>(supperOrgIds);
        orgIds.add(selectOrgId);
        // 收集所有上级组织、及其本身自由控制的数据
        builder = new SqlBuilder();
        // Only records with strategy 1 or 2 whose id differs from their master id are read,
        // grouped as master id to copy ids.
        builder.append("select fid, ").append(masterIdFieldName).append("from").append(dt.getAlias()).append("where ");
        builder.appendIn("fcreateorgid", orgIds.toArray()).append("and");
        builder.appendIn("fctrlstrategy", new Object[]{"1", "2"});
        builder.append("and fid !=").append(masterIdFieldName);
        Map<Long, Set<Long>> mid2IdMap = DB.query(route, builder, rs -> {
            Map<Long, Set<Long>> result = new HashMap<>(16);
            while (rs.next()) {
                result.computeIfAbsent(rs.getLong(masterIdFieldName), k -> new HashSet<>(16)).add(rs.getLong("fid"));
            }
            return result;
        });
        // If the selected org uses any copy of a master, all copies and the master are removed.
        // For example, master 10 with copies 11 and 12, where 11 is in use, removes 10, 11 and 12.
        for (Map.Entry<Long, Set<Long>> entry : mid2IdMap.entrySet()) {
            // 如果主数据有一个id在所选组织被分配，则其对应的多个id都不允许分配
            Set<Long> dataIds = entry.getValue();
            for (Long dataId : dataIds) {
                if (selectOrgDataIds.contains(dataId)) {
                    assignOrgDataIs.removeAll(dataIds);
                    assignOrgDataIs.remove(entry.getKey());
                    break;
                }
            }
        }
        return new QFilter("id", "in", assignOrgDataIs);

    }

    private QFilter packSearchFilter(QFilter idFilter, String entity) {
        String filedListStr = this.getPageCache().get(FILEDLIST);
        String filedValue = this.getPageCache().get(SEARCHFILED);
        // Filtering applies only when both cached strings are non-blank and decode into non-empty
        // lists.
        if (StringUtils.isNotBlank(filedListStr) && StringUtils.isNotBlank(filedValue)) {
            List<String> filedList = SerializationUtils.fromJsonString(filedListStr, List.class);
            List<String> values = SerializationUtils.fromJsonString(filedValue, List.class);
            if (CollectionUtils.isEmpty(filedList) || CollectionUtils.isEmpty(values)) {
                return idFilter;
            }
            boolean isMaterialInfo = BaseDataCommonServiceHelper.isMaterialInfo(entity);
            QFilter orFilter = null;
            // Fields of material-info entities are reached through the masterid reference, hence
            // the prefix.
            String field = isMaterialInfo ? String.format("masterid.%s", filedList.get(0)) : filedList.get(0);
            for (String value : values) {
                if (orFilter == null) {
                    orFilter = new QFilter(field, "like", "%" + value + "%");
                } else {
                    orFilter = orFilter.or(new QFilter(field, "like", "%" + value + "%"));
                }
            }
            // Every field is paired with every value in a single OR. For fields [number, name] and
            // value [ab], that gives number like %ab% or name like %ab%, which is then ANDed onto
            // the id filter.
            for (int i = 1; i < filedList.size(); i++) {
                // 物料信息的字段需加masterid前缀
                field = isMaterialInfo ? String.format("masterid.%s", filedList.get(i)) : filedList.get(i);
                for (String value : values) {
                    if (orFilter == null) {
                        orFilter = new QFilter(field, "like", "%" + value + "%");
                    } else {
                        orFilter = orFilter.or(new QFilter(field, "like", "%" + value + "%"));
                    }
                }
            }
            idFilter = idFilter.and(orFilter);
        }
        return idFilter;
    }

    private void initOrgTree(Long orgViewId) {
        TreeView treeView = this.getControl(TREEVIEW);
        OrgTreeParam param = new OrgTreeParam();
        // FILL_HIDDEN_PARENT_ALL asks the org service for a tree that includes hidden parents as
        // well.
        param.setTreeBuildType(OrgTreeBuildType.FILL_HIDDEN_PARENT_ALL);
        param.setOrgViewId(orgViewId);
        TreeNode rootNode = OrgUnitServiceHelper.getTreeRootNodeById(param);
        // A missing root is a hard error, because the page cannot work without the org tree.
        if (rootNode == null) {
            throw new KDBizException(ResManager.loadKDString("查询业务单元根组织失败。",
                    "MaterialUnassignQueryPlugin_0", SYSTEM_TYPE));
        }
        this.initOrgNode(param, rootNode, orgViewId);
        // The pruned root is added to the view and focused, which gives refresh a node to read.
        treeView.addNode(rootNode);
        treeView.focusNode(rootNode);
    }

    private void handlerAfterMaterialAssignAction(BaseDataResponse response, Set<Long> dataIds, Set<Long> orgIdList, Long useOrg, String useOrgName, String appId) {
        IFormView view = this.getView();
        IDataModel model = view.getModel();
        Set<Long> orgIds = new HashSet<>(orgIdList);
        Set<Long> dataIdSet = new HashSet<>(dataIds);
        String handletype = this.getHandleType();
        DefaultResponseHandler defaultResponseHandler = new DefaultResponseHandler();
        // Converts the assign response into per-record result rows for bd_material. They are saved
        // under a fresh global batch id, which either the job or the result form uses.
        List<MaterialAssignResult> resultList = defaultResponseHandler.handleBaseDataResponse(useOrg, "bd_material", orgIds, dataIdSet, response);
        long batchId = DB.genGlobalLongId();
        defaultResponseHandler.saveMaterialAssignResultRecords(resultList, batchId);

        String cacheStr = this.getView().getPageCache().get(ASSIGN_BIZINFO_LIST);
        List<String> list = JSON.parseArray(cacheStr, String.class);

        // Asynchronous mode with at least one ticked business-info key dispatches a background job
        // and returns without the success message or the result form.
        if (!this.getHandleType().isEmpty() && list != null && !list.isEmpty()) {
            // 异步任务一定要继续执行生成操作，或者同步全选异步分配
            List<String> bizInfoList = JSON.parseArray(view.getPageCache().get(ASSIGN_BIZINFO_LIST), String.class);
            // The operation field value and the ticked key list are handed to the job together
            // with the data and org ids.
            String operation = (String) model.getValue("operation");
            String serviceAppId = (String) this.getView().getFormShowParameter().getCustomParam("ServiceAppId");
            JobInfo jobInfo = this.getAssignJobInfo(serviceAppId, useOrg, batchId, handletype, operation, orgIds, dataIdSet, bizInfoList);
            JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
            jobFormInfo.setCaption(ResManager.loadKDString("分配进度", "MaterialAssignWithOrgListPlugin_10", SYSTEM_TYPE));
            // The close callback is tagged with the task class and an action id; the progress form
            // may be sent to the background.
            jobFormInfo.setCloseCallBack(new CloseCallBack(MaterialBizInfoLargeAssignmentTask.class.getName(), "material_unassign_query_large_task_back"));
            jobFormInfo.setCanBackground(true);
            jobFormInfo.setClickClassName("kd.bd.master.bdctrl.task.MaterialBizInfoTaskClick");
            JobForm.dispatch(jobFormInfo, getView());
            try (TraceSpan ignored = Tracer.create("MaterialUnassignQueryPlugin", "saveOperLog")) {
                MaterialAssignHelper.saveOperLog("bd_material", "material_unassign_search", "assign complete");
            }
            return;
        }
        // On the synchronous path the operation log is written, success is shown, and the batch's
        // results open in a modal form.
        try (TraceSpan ignored = Tracer.create("MaterialUnassignQueryPlugin", "saveOperLog")) {
            MaterialAssignHelper.saveOperLog("bd_material", "material_unassign_search", "assign complete");
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("分配完成。",
                "MaterialUnassignQueryPlugin_11", SYSTEM_TYPE));

        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("bd_showoperationresult");
        parameter.setCustomParam("batchId", batchId);
        view.showForm(parameter);
    }

    /**
     * 按需加载数据的列表数据提供者
     */
    private static final class ListDataProviderImpl extends ListDataProvider {
        /**
         * When false, no query is run: getData returns an empty collection typed by the query's
         * return entity, and the count is 0.
         */
        private boolean needLoad;

        private ListDataProviderImpl(boolean needLoad) {
            super();
            this.needLoad = needLoad;
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            if (!this.needLoad) {
                return new DynamicObjectCollection(this.getQueryBuilder().getReturnEntityType(), null);
            }
            DynamicObjectCollection collection = super.getData(start, limit);
            QueryResult queryResult = this.getQueryResult();
            // The query result's data count is set to the size of the page just fetched, and the
            // page is stored as its collection.
            queryResult.setDataCount(collection.size());
            queryResult.setCollection(collection);
            return collection;
        }

        @Override
        public int getRealCount() {
            return this.needLoad ? CountQuery.getCount(this.getQueryBuilder()) : 0;
        }
    }

    /**
     * Returns "0" for asynchronous assign, "1" for asynchronous generate, and "" for neither. The
     * assign flag wins when both boxes are ticked.
     */
    private String getHandleType() {
        boolean asynAssginFlg = (boolean) this.getModel().getValue("handlerassign");
        boolean asynGengateFlg = (boolean) this.getModel().getValue("handlergengerate");
        if (asynAssginFlg) {
            return "0";
        } else if (asynGengateFlg) {
            return "1";
        } else {
            return "";
        }
    }

    private JobInfo getAssignJobInfo(String serviceAppId, Long useOrg, Long batchId, String handletype, String operation, Set<Long> orgIds, Set<Long> dataIds, List<String> bizInfoList) {
        JobInfo jobInfo = new JobInfo();
        // The job runs in real time under the current user and language, with a random UUID as its
        // id. Its app id is the ServiceAppId custom parameter.
        jobInfo.setAppId(serviceAppId);
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setName(ResManager.loadKDString("分配任务", "MaterialAssignWithOrgListPlugin_11", SYSTEM_TYPE));
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setTaskClassname("kd.bd.master.bdctrl.task.MaterialBizInfoLargeAssignmentTask");
        Map<String, Object> params = new HashMap<>(1);
        params.put("assignOrgId", useOrg);
        // This is the field set in initialize, not the serviceAppId given to the job. The page id
        // and the isFromUnassignQuery flag travel with the job as well.
        params.put("appId", appId);
        params.put("dataListPageId", this.getView().getPageId());
        params.put("orgIds", orgIds);
        params.put("dataIds", dataIds);
        params.put("bizInfoList", bizInfoList);
        params.put("operation", operation);
        params.put("handletype", handletype);
        params.put("batchId", batchId);
        params.put("isFromUnassignQuery", true);
        jobInfo.setParams(params);
        return jobInfo;
    }
}
