/*
 * Drives the material list ("bd_material") by handling its toolbar clicks, operation results and
 * export. The batch-group button checks that the selected materials share one creation org and
 * that the user has the modify right, then opens the group tree dialog. The two midway
 * auxiliary-property buttons first ask a Yes/No question. confirmCallBack then checks permission
 * and creation org before opening the im_midwayopenauxpty page. Org ids come from the page cache
 * keys "createOrg" and "useOrg", and successful operations open further forms from
 * afterDoOperation.
 */
package kd.bd.master.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bd.master.helper.BatchUpdFieldHelper;
import kd.bd.master.helper.GroupstandardQueryHelper;
import kd.bd.master.helper.MaterialUnitQueryHelper;
import kd.bd.master.util.FormShowParameterUtil;
import kd.bd.master.util.GroupStandardUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;

/**
 * 物料新列表
 */
public class MaterialDataListPlugin extends MasterDataListBaseFormPlugin {

    /**
     * Logger written to only when the batch update form is opened in afterDoOperation.
     */
    private static final Log log = LogFactory.getLog(MaterialDataListPlugin.class);
    /**
     * The same helper instance is used in both export steps: its query call runs first over all
     * rows, then its set-export call runs for each row.
     */
    private MaterialUnitQueryHelper materialUnitQueryHelper = new MaterialUnitQueryHelper();
    /**
     * Used in the same two-step order as the unit helper during export.
     */
    private GroupstandardQueryHelper groupstandardQueryHelper = new GroupstandardQueryHelper();
    public static final String BTN_BATCHMATERIAL = "btn_batchmaterial";
    public static final String OP_BATCHMATERIAL = "batchmaterial";
    /**
     * Toolbar item keys matched in itemClick against a lower-cased key, so these values must stay
     * lower case to match.
     */
    private static final String BARITEM_MIDWAY_OPEN_AUXPTY = "bar_midwayopenauxpty";
    private static final String BARITEM_MIDWAY_UNOPEN_AUXPTY = "bar_midwayunopenauxpty";
    /**
     * Callback ids that confirmCallBack maps to the mode passed to the midway page: the open id
     * gives "openauxpty" and the un-open id gives "unopenauxpty".
     */
    private static final String CONFIRM_MIDWAY_OPEN_AUXPTY = "confirmMidwayOpenAuxpty";
    private static final String CONFIRM_MIDWAY_UNOPEN_AUXPTY = "confirmMidwayUnOpenAuxpty";

    @Override
    protected String getType() {

        // Entity number this list plugin reports to the base class.
        return "bd_material";
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Both midway buttons open the im_midwayopenauxpty form, so they are hidden when no entity
        // design with that number exists in the metadata.
        if(!isEntityExist("im_midwayopenauxpty")){
            getView().setVisible(false, BARITEM_MIDWAY_OPEN_AUXPTY);
            getView().setVisible(false, BARITEM_MIDWAY_UNOPEN_AUXPTY);
        }
    }

    private boolean isEntityExist(String entityId){
        // Looks up the design-metadata table on the meta route by entity number.
        String oql = String.format("select fid from T_META_ENTITYDESIGN where fnumber = '%s'", entityId);
        try (DataSet dataSet = DB.queryDataSet(MaterialDataListPlugin.class.getName(),DBRoute.meta, oql)){
            // Only the first row is examined; an empty result or an empty fid both give false, and
            // try-with-resources closes the data set on every path.
            if (dataSet.hasNext()){
                Row row = dataSet.next();
                String fid = row.getString("fid");
                if (StringUtils.isNotEmpty(fid))
                    return true;
            }
            return false;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Only for buildbizinfo, the cached creation org is handed to the operation as a variable
        // so the operation side can read it.
        if ("buildbizinfo".equals(operateKey)) {
            String bizOrg = getPageCache().get("createOrg");
            operate.getOption().setVariableValue("createOrg", bizOrg);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {

        super.itemClick(evt);
        String itemkey = evt.getItemKey();
        // The selection is read for every item, though only btn_batchgroup uses it here.
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        String entity = listShowParameter.getBillFormId();
        // Lower-cased with a fixed locale, so an item key such as "Btn_BatchGroup" still matches
        // the lower-case labels.
        switch(itemkey.toLowerCase(Locale.ENGLISH)) {
            case "btn_batchgroup":
                this.addGroup(rows, entity);
                break;
            // 中途启用辅助属性
            case BARITEM_MIDWAY_OPEN_AUXPTY:
                // Nothing runs here; the work continues in confirmCallBack only if the user
                // answers Yes under this callback id.
                getView().showConfirm(ResManager.loadKDString("请在业务关账后操作，操作期间请勿对相关物料做出入库、库存调拨、库存调整等业务操作，以免数据冲突，是否确认继续？", "MaterialDataListPlugin_10", "bd-master-formplugin", new Object[0]),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener(CONFIRM_MIDWAY_OPEN_AUXPTY, this));
                break;
            // 中途反启用辅助属性
            case BARITEM_MIDWAY_UNOPEN_AUXPTY:
                // Same warning text as the open button; only the callback id differs, and that id
                // decides the mode later.
                getView().showConfirm(ResManager.loadKDString("请在业务关账后操作，操作期间请勿对相关物料做出入库、库存调拨、库存调整等业务操作，以免数据冲突，是否确认继续？", "MaterialDataListPlugin_10", "bd-master-formplugin", new Object[0]),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener(CONFIRM_MIDWAY_UNOPEN_AUXPTY, this));
                break;
            default:
                break;
        }
    }

    private void openMaterialCompQuery(ListSelectedRowCollection rows) {
        // Long.parseLong throws NumberFormatException when "createOrg" is absent from the page
        // cache, so this query needs a business org set first.
        String bizOrgStr = getPageCache().get("createOrg");
        Long bizOrgId = Long.parseLong(bizOrgStr);
        List<Object> materialIds = new ArrayList<>();
        // With no selection, the query form opens with only createOrgId.
        if (rows != null && rows.size() > 0) {
            Set<Long> ids = new HashSet<>();
            for (ListSelectedRow row:rows){
                // The cast assumes Long primary keys, and the set drops duplicate ids.
                ids.add((Long)row.getPrimaryKeyValue());
            }
            // Loads only the createorg field for the selected materials.
            Map<Object, DynamicObject> dataFromCache = BusinessDataServiceHelper.loadFromCache("bd_material","createorg",new QFilter[]{new QFilter("id", "in", ids)});
            for (DynamicObject data: dataFromCache.values()) {
                Long createOrgId = GroupStandardUtils.getDataByType(data.get("createorg"));
                // A single material whose creation org differs from the business org aborts the
                // whole open with a tip.
                if (!createOrgId.equals(bizOrgId)) {
                    getView().showTipNotification(ResManager.loadKDString("请选择“创建组织”与“业务组织”相同的物料。", "MaterialDataListPlugin_9", "bd-master-formplugin", new Object[0]));
                    return;
                }
            }
            // Ids come from a HashSet, so their order does not follow the list selection.
            materialIds.addAll(ids);
        }
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bd_material_query");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        Map<String,Object> customParams = new HashMap<>(4);
        customParams.put("createOrgId", bizOrgId);
        // For example, one selected id 100 puts materialIds [100] and materialToId 100; two
        // selected ids put only materialIds.
        if (!materialIds.isEmpty()) {
            customParams.put("materialIds", new ArrayList<>(materialIds));
            if (materialIds.size() == 1) {
                customParams.put("materialToId", materialIds.get(0));
            }
        }
        param.setCustomParams(customParams);
        this.getView().showForm(param);
    }

    /**
     * 确认框的回调事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // A No answer or a closed box ends here without any action.
        if(!MessageBoxResult.Yes.equals(e.getResult())) {
            return ;
        }
        String callBackId = e.getCallBackId();
        if(CONFIRM_MIDWAY_OPEN_AUXPTY.equals(callBackId) || CONFIRM_MIDWAY_UNOPEN_AUXPTY.equals(callBackId)) {
            String mode = CONFIRM_MIDWAY_OPEN_AUXPTY.equals(callBackId) ? "openauxpty" : "unopenauxpty";

            BillList billList = this.getView().getControl("billlistap");
            // Rows are read when Yes is answered, not when the button was clicked, so the
            // selection at that moment is used.
            ListSelectedRowCollection rows = billList.getSelectedRows();

            doMidwayOpenAuxpty(rows, mode);
        }
    }

    private void doMidwayOpenAuxpty(ListSelectedRowCollection rows, String mode) {

        // Uses "useOrg" rather than "createOrg"; when it is absent bizOrgId stays 0 and permission
        // is checked against org 0.
        String useOrg = getPageCache().get("useOrg");
        long bizOrgId = 0;
        if(useOrg != null) {
            bizOrgId = Long.parseLong(useOrg);
        }
        String appNumber = this.getView().getFormShowParameter().getAppId();
        // A result of 0 from checkPermission is treated as missing the modify right for that org.
        if (PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "DIM_ORG",
                bizOrgId, appNumber, "bd_material", "4715a0df000000ac") == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("您没有当前“业务组织”的物料修改权限。", "MaterialDataListPlugin_6", "bd-master-formplugin", new Object[0]));
            return ;
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("im_midwayopenauxpty");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("midwayOpenAuxptyMode", mode);
        showParameter.setCustomParam("bizOrgId", bizOrgId);
        // Any mode other than "unopenauxpty" gets the open caption.
        if("unopenauxpty".equals(mode)) {
            showParameter.setCaption(ResManager.loadKDString("中途反启用辅助属性", "MaterialDataListPlugin_7", "bd-master-formplugin", new Object[0]));
        } else {
            showParameter.setCaption(ResManager.loadKDString("中途启用辅助属性", "MaterialDataListPlugin_8", "bd-master-formplugin", new Object[0]));
        }
        // An empty selection opens the page without midwayOpenAuxptyParam.
        if(rows != null && rows.size()>0) {
            List<Object> pkList = new ArrayList<>();
            for(ListSelectedRow row:rows) {
                pkList.add(row.getPrimaryKeyValue());
            }
            //校验物料的创建组织与业务组织,是否相等
            DynamicObjectCollection materialsCollection = QueryServiceHelper.query("bd_material", "id,createorg",new QFilter[]{
                    new QFilter("id", "in", pkList.toArray())
            });
            DynamicObject[] materials = materialsCollection.toArray(new DynamicObject[]{});
            for (DynamicObject material : materials) {
                long createorgId = material.getLong("createorg");
                // A creation org of 0 passes this check; any other value must equal bizOrgId.
                if (createorgId != 0 && createorgId != bizOrgId) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择“创建组织”与“业务组织”相同的物料。", "MaterialDataListPlugin_9", "bd-master-formplugin"));
                    return ;
                }
            }
            // Joins keys with commas, for example keys 11, 12, 13 give "11,12,13".
            StringBuilder paramBuilder = new StringBuilder();
            for(Object pk : pkList) {
                if(paramBuilder.length() > 0) {
                    paramBuilder.append(",");
                }
                paramBuilder.append(pk.toString());
            }
            showParameter.setCustomParam("midwayOpenAuxptyParam", paramBuilder.toString());
        }
        this.getView().showForm(showParameter);
    }

    private void batchMaterial() {
        // Opens the bd_applicationmaterials list in a new main tab; reached only after a
        // successful batchmaterial operation.
        ListShowParameter lsp = FormShowParameterUtil.getListShowParameter("bd_applicationmaterials", "bos_list", ShowType.MainNewTabPage, "_toolbar_");
        this.getView().showForm(lsp);
    }

    private void addGroup(ListSelectedRowCollection rows, String entity) {
        // An empty selection shows a tip and stops.
        if (rows.size() <= 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "MaterialDataListPlugin_0", "bd-master-formplugin", new Object[0]));
        } else {
            Map<String, Object> params = new HashMap<>(4);
            Set<Long> ids = new HashSet<>();
            for(ListSelectedRow row : rows){
                ids.add((Long)row.getPrimaryKeyValue());
            }
            Map<Object, DynamicObject> dataFromCache = BusinessDataServiceHelper.loadFromCache("bd_material","createorg",new QFilter[]{new QFilter("id", "in", ids)});
            // Collects distinct creation orgs; for example materials with orgs 1 and 2 give size 2
            // and a tip, while two materials with org 1 give size 1 and pass.
            Set<Long> createorgs = new HashSet<>(dataFromCache.size());
            for (DynamicObject data: dataFromCache.values()) {
                Long createorgId = GroupStandardUtils.getDataByType(data.get("createorg"));
                createorgs.add(createorgId);
            }

            if (createorgs.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("所选数据的创建组织必须相同。", "MaterialDataListPlugin_3", "bd-master-formplugin", new Object[0]));
            } else {
                // Permission is checked against the cached creation org, not against the org found
                // on the materials.
                String useOrg = getPageCache().get("createOrg");
                String appNumber = this.getView().getFormShowParameter().getAppId();
                // Long.parseLong fails here too if "createOrg" is missing from the page cache.
                if (PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "DIM_ORG",
                        Long.parseLong(useOrg), appNumber, "bd_material", "4715a0df000000ac") == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("您没有当前业务组织的“修改”权限。", "BASEDATA-E-034051", "bd-master-formplugin"));
                } else {
                    params.put("entity", entity);
                    params.put("dataIds", ids);
                    params.put("createOrg", useOrg);
                    // Passes the current value of the cmbstandardlst field as the classification
                    // standard.
                    params.put("standard", this.getModel().getValue("cmbstandardlst"));
                    // Opened modal with no close callback, so nothing runs in this plugin when the
                    // dialog closes.
                    this.showDynamicForm("bd_grouptree", params, null, ShowType.Modal);
                }

            }
        }

    }

    /**
     * The caption is fixed to the material-classification text whatever formId is given; null
     * params or callback are simply not set.
     */
    private void showDynamicForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(showType);
        fsp.setFormId(formId);
        fsp.setCaption(ResManager.loadKDString("物料分类", "MaterialDataListPlugin_5", "bd-master-formplugin", new Object[0]));
        if (params != null) {
            fsp.setCustomParams(params);
        }

        if (closeCallBack != null) {
            fsp.setCloseCallBack(closeCallBack);
        }

        this.getView().showForm(fsp);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String callBackId = closedCallBackEvent.getActionId();
        // Clearing the selection before refreshing stops stale rows staying selected after the
        // list reloads.
        if ("permChangeCallBack".equals(callBackId) ) {
            BillList billList = this.getControl("billlistap");
            billList.clearSelection();
            billList.refresh();
        }
    }

    @Override
    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
        super.afterQueryOfExport(e);

        // Rows about to be exported; may be replaced at the end of this method.
        DynamicObject[] queryValues = e.getQueryValues();
        List<DynamicObject> materials = new ArrayList<>(queryValues.length);

        DynamicObjectType materialType = null;
        Set<Long> materialIds = new HashSet<>(queryValues.length);
        DynamicObjectType groupstandardType = null;
        DynamicObjectType measureunitType = null;
        // The first pass gathers all ids and takes the row type and each entry type from the first
        // row that has them.
        for (DynamicObject row : queryValues) {
            materialIds.add(row.getLong("id"));
            if (materialType == null) {
                materialType = row.getDynamicObjectType();
            }
            if (groupstandardType == null && materialType.getProperty("entry_groupstandard") != null) {
                DynamicObjectCollection dynamicObjectCollection = row.getDynamicObjectCollection("entry_groupstandard");
                groupstandardType = dynamicObjectCollection.getDynamicObjectType();
            }
            // 多计量单位
            if (measureunitType == null && materialType.getProperty("entryentity") != null) {
                DynamicObjectCollection measureunitCollections = row.getDynamicObjectCollection("entryentity");
                measureunitType = measureunitCollections.getDynamicObjectType();
            }
        }
        // When neither entry exists on the type, the export rows are left exactly as queried.
        boolean hasGroupKey = (materialType != null) && materialType.getProperties().containsKey("entry_groupstandard");
        boolean hasUnitKey = (materialType != null) && materialType.getProperties().containsKey("entryentity");
        if (materialType != null && (hasGroupKey || hasUnitKey)){
            if (hasGroupKey) {
                // Query steps run once for all ids before any row is rewritten, so the per-row
                // set-export calls below see their results.
                groupstandardQueryHelper.getGroupStand("bd_material",queryValues,materialType,groupstandardType,materialIds);
            }
            if (hasUnitKey) {
                materialUnitQueryHelper.getMaterialUnit("bd_material",queryValues,materialType,measureunitType,materialIds);
            }
            for (DynamicObject dynamicObject : queryValues) {
                groupstandardQueryHelper.setExportGroupStand(materialType, dynamicObject);
                materialUnitQueryHelper.setExportMaterialUnit(materialType,measureunitType,dynamicObject);
                // configproperties 取值为 "1" 时导出置为空白
                if (materialType != null && materialType.getProperty("configproperties") != null) {
                    // A configproperties value of "1" is exported as a single space, while any
                    // other value is kept.
                    if ("1".equals(dynamicObject.getString("configproperties"))) {
                        dynamicObject.set("configproperties", " ");
                    }
                }
                materials.add(dynamicObject);
            }
            // Writes back the same rows in the same order after they were changed in place.
            e.setQueryValues(materials.toArray(new DynamicObject[0]));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        FormOperate oper = (FormOperate) afterDoOperationEventArgs.getSource();
        // Rows carried by the operation; used as a fallback selection for compare_query.
        ListSelectedRowCollection rows = oper.getListSelectedData();
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        String entity = listShowParameter.getBillFormId();
        if (afterDoOperationEventArgs.getOperateKey().equals("batchupdate") && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // Wraps opening the batch update form in a trace span; the span is closed in finally
            // on every path.
            TraceSpan span = Tracer.create("MaterialDataListPlugin", "afterDoOperation:BatchUpdFieldHelper.showBatchUpdForm");
            Throwable error = null;

            try {
                log.info("open BatchUpdForm, entity number: " + entity + ", selected record num: " + rows.size());
                BatchUpdFieldHelper.showBatchUpdForm(this.getView(), this.getPageCache(), entity, rows);
            } catch (Throwable ex) {
                error = ex;
                // The caught error is rethrown unchanged after being recorded for the finally
                // block.
                throw ex;
            } finally {
                if (span != null) {
                    if (error != null) {
                        try {
                            // If closing the span fails while an error is already propagating,
                            // that failure is attached as suppressed so the original error is not
                            // masked.
                            span.close();
                        } catch (Throwable closeEx) {
                            error.addSuppressed(closeEx);
                        }
                    } else {
                        span.close();
                    }
                }

            }
        } else if (afterDoOperationEventArgs.getOperateKey().equals("batchmaterial") && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // Reached only when batchmaterial succeeded.
            this.batchMaterial();
        } else if ("compare_query".equals(afterDoOperationEventArgs.getOperateKey()) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            BillList billList = this.getView().getControl("billlistap");
            // Prefers the current list selection and falls back to the operation's rows only when
            // the list control is not found.
            ListSelectedRowCollection selectedRows = null != billList ? billList.getSelectedRows() : rows;
            openMaterialCompQuery(selectedRows);
        }
    }

}
