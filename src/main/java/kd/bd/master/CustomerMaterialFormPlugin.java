/*
 * Drives the customer-material bill form. It keeps the customer or customer-group field in step
 * with the setting type, stops the sales organization and referenced detail rows from being
 * cleared or changed, fills each row's material version, and allows only one default-carried
 * (ismatch) row per material. Single edits are handled in propertyChanged, while paste and F7
 * selection set instance flags so that material-version lookups are batched once the grid or
 * selector finishes. On save or submit, any matched materials the helper reports cancel the
 * operation and are parked in the page cache. confirmCallBack then clears their flags in the
 * database and re-invokes the operation, with a cache marker that makes the re-run skip the
 * checks.
 */
package kd.bd.master;

import com.alibaba.fastjson.JSONArray;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.master.enums.SettingTypeEnum;
import kd.bd.master.helper.CustomerMaterialHelper;
import kd.bd.master.helper.MaterialAuxptyHelper;
import kd.bd.master.service.BdEntryRowRefValidator;
import kd.bd.master.vo.CustomerMaterialParam;
import kd.bos.ai.util.JsonUtil;
import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.input.OrmInput;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeBatchFillEntryArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridSetRowDataEvent;
import kd.bos.form.control.events.EntryGridSetRowDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeBasedataSetValueEvent;
import kd.bos.form.field.events.BeforeBasedataSetValueListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.BatchFillEntry;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.lang3.tuple.Triple;

/**
 * 客户物料信息单据插件
 */
public class CustomerMaterialFormPlugin extends AbstractBillPlugIn
    implements BeforeF7SelectListener, AfterF7SelectListener, BeforeBasedataSetValueListener, EntryGridSetRowDataListener {

    private static final Log log = LogFactory.getLog(CustomerMaterialFormPlugin.class);

    /**
     * Page-cache key for the JSON list of [left, middle] pairs built by wrapMatchedResult;
     * confirmCallBack reads it back as the (fid, fmaterialid) parameters of the flag-clearing
     * update.
     */
    private static final String MATERIAL_MATCHED_CACHE_KEY = "material";
    /**
     * Page-cache key that remembers whether the user started "save" or "submit", so
     * confirmCallBack re-invokes the same operation after the overwrite is confirmed.
     */
    private static final String OPERATE_CACHE_KEY = "operation";
    /**
     * Page-cache key holding a RESUBMIT or RESAVE marker; beforeDoOperation reads and removes it,
     * so the marker affects exactly one re-invoked operation.
     */
    private static final String REOPERATE_CACHE_KEY = "reoperation";
    private static final String RESUBMIT_CACHE_VALUE = "resubmit";
    private static final String RESAVE_CACHE_VALUE = "resave";
    /**
     * Set while the cleared sales organization is being written back, so the property change
     * raised by that restore returns early instead of asking to confirm an organization switch.
     */
    private static final String CLEARORG_CACHE_KEY = "clearorg";
    /**
     * Set around the write-back of a referenced row's old material, so a nested material change
     * for that write-back stops the loop instead of notifying again.
     */
    private static final String CHANGEMAT_CACHE_KEY = "changematerial";

    /**
     * Callback id of the overwrite-default confirmation; confirmCallBack uses it to tell this
     * dialog apart from the "createorg" confirmation.
     */
    private static final String CALLBACK_ID_CUSMAT = "customerMaterialMatched";

    //数据库事务名
    private static final String TRANSACTION_KEY = "updateCustomerMaterialIsMatch";
    // 标记物料是否为单元格粘贴
    private boolean isBlockPaste = false;
    //物料是否为f7选择
    private boolean isMaterialF7 = false;
    /**
     * Row indexes whose material was set during one paste or one F7 selection. It is replaced with
     * an empty set when a paste or selection starts, and batchSetMaterialVersion consumes it when
     * that paste or selection ends.
     */
    private Set<Integer> setIndex = new HashSet<>(1);
    /**
     * True while the running operation is a batch fill; the ismatch handler then skips its
     * other-row clearing. afterDoOperation resets it.
     */
    private boolean isBatchFillOp = false;
    /**
     * Reference message per entry row index, filled lazily by getRefMsg. computeIfAbsent stores
     * nothing when the validator returns null, so a row with no reference is queried again on each
     * call.
     */
    private Map<Integer, String> refIndexMap = new HashMap<>();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        EntryGrid entry = this.getControl("entryentity");
        if (entry != null) {
            entry.addSetRowDataListener(this);
        }
        BasedataEdit material = this.getControl("material");
        if (material != null) {
            material.addBeforeF7SelectListener(this);
            material.addAfterF7SelectListener(this);
            material.addBeforeBasedataSetValueListener(this);
        }
        BasedataEdit customer = this.getControl("customer");
        if (customer != null) {
            customer.addBeforeF7SelectListener(this);
        }
        BasedataEdit customergroup = this.getControl("customergroup");
        if (customergroup != null) {
            customergroup.addBeforeF7SelectListener(this);
        }
        BasedataEdit materialversion = this.getView().getControl("materialversion");
        if (materialversion != null) {
            materialversion.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getModel().beginInit();
        this.getModel().setValue("settingtype", "A");//默认设置类型为客户
        this.getModel().endInit();
        this.getView().setVisible(Boolean.TRUE, new String[] {"customer"});
        this.getView().setVisible(Boolean.FALSE, new String[] {"customergroup"});
    }

    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        IPageCache pageCache = this.getView().getPageCache();
        String fieldKey = event.getProperty().getName();
        ChangeData[] changeData = event.getChangeSet();
        DynamicObjectCollection collection = this.getModel().getEntryEntity("entryentity");
        switch (fieldKey) {
            case "settingtype":// 客户类型
                String settingtype = (String)this.getModel().getValue("settingtype");
                // Changing the setting type always drops both the customer and customer-group
                // values. Only codes A and B change visibility; any other code leaves the fields
                // as they were.
                model.setValue("customer", null);
                model.setValue("customergroup", null);
                if (SettingTypeEnum.CUSTOMER.getCode().equals(settingtype)) {
                    view.setVisible(Boolean.TRUE, new String[] {"customer"});
                    view.setVisible(Boolean.FALSE, new String[] {"customergroup"});
                } else if (SettingTypeEnum.CUSTOMERGROUP.getCode().equals(settingtype)) {
                    view.setVisible(Boolean.FALSE, new String[] {"customer"});
                    view.setVisible(Boolean.TRUE, new String[] {"customergroup"});
                }
                break;
            // 销售组织
            case "createorg":
                Object oldValue = changeData[0].getOldValue();
                Object curOrg = model.getValue("createorg");
                final String clearKey = pageCache.get(CLEARORG_CACHE_KEY);

                // The user cleared a previously filled organization. The old value is written back
                // with the CLEARORG flag set. That write-back raises this case again with curOrg
                // non-null, and the next check consumes the flag and returns before the confirm
                // dialog.
                if (oldValue != null && curOrg == null && !Objects.equals(Boolean.TRUE.toString(), clearKey)) {
                    view.showTipNotification(ResManager.loadKDString("销售组织不允许清空",
                        "CustomerMaterialFormPlugin_0", "bd-master-formplugin"));
                    pageCache.put(CLEARORG_CACHE_KEY, Boolean.TRUE.toString());
                    model.setValue("createorg", oldValue);
                    return;
                }
                if (Objects.equals(Boolean.TRUE.toString(), clearKey)) {
                    pageCache.remove(CLEARORG_CACHE_KEY);
                    return;
                }

                String msg =
                    ResManager.loadKDString("组织切换，将清除单据信息，确定切换？", "CustomerMaterialFormPlugin_1", "bd-master-formplugin");
                // Stores the previous organization's primary key under the key "createorg" (0 when
                // there was none), so the "No" answer in confirmCallBack can restore it. Picking
                // an organization on a blank bill also reaches this confirm.
                pageCache.put(fieldKey,
                    String.valueOf(oldValue == null ? 0L : CustomerMaterialHelper.getPkValue((DynamicObject)oldValue)));
                ConfirmCallBackListener listener = new ConfirmCallBackListener("createorg", this);
                this.getView().showConfirm(msg, MessageBoxOptions.YesNo, ConfirmTypes.Default, listener);
                break;
            // 物料编码字段值改变时，根据新选的物料是否启用物料版本更新物料版本字段
            case "material":
                // Handles each changed row, since a paste or a multi-select can change several
                // rows in one event.
                for (ChangeData data : changeData) {
                    int rowindex = data.getRowIndex();
                    DynamicObject oldvalue =
                        data.getOldValue() instanceof DynamicObject ? (DynamicObject)data.getOldValue() : null;
                    DynamicObject auxpty = data.getDataEntity().getDynamicObject("auxpty");
                    DynamicObject entry = collection.get(data.getRowIndex());
                    Object entryId = CustomerMaterialHelper.getPkValue(entry);
                    // 引用判断
                    String refMsg;
                    // A saved row (primary key not 0) that another document references may not
                    // change its material. Example: row 3 is referenced, so the tip names row 4
                    // (rowindex + 1) with the validator's reason, and the old material is written
                    // back.
                    if (!Objects.equals(0L, entryId) && StringUtils.isNotEmpty(refMsg = getRefMsg(rowindex))) {
                        if (Objects.equals(Boolean.TRUE.toString(), pageCache.get(CHANGEMAT_CACHE_KEY))) {
                            // Ends the whole loop, not just this row, when the change was raised
                            // by this code's own write-back.
                            break;
                        }
                        getView().showTipNotification(ResManager.loadKDString("第%1$s行不允许修改物料。原因：%2$s",
                            "CustomerMaterialFormPlugin_2", "bd-master-formplugin", rowindex + 1, refMsg));
                        pageCache.put(CHANGEMAT_CACHE_KEY, Boolean.TRUE.toString());
                        model.beginInit();
                        model.setValue("material", data.getOldValue(), rowindex);
                        pageCache.remove(CHANGEMAT_CACHE_KEY);
                        model.endInit();
                        // The old material uses auxiliary properties, so the row's auxpty id is
                        // set to the captured value and the field is enabled again.
                        if (oldvalue != null && oldvalue.containsProperty("isuseauxpty") && oldvalue.getBoolean("isuseauxpty")) {
                            model.setValue("auxpty_id", CustomerMaterialHelper.getPkValue(auxpty), rowindex);
                            view.setEnable(true, rowindex, new String[] {"auxpty"});
                        }
                        view.updateView("entryentity", rowindex);
                        // The write-back should not leave the bill dirty, so the changed flag is
                        // reset after the row is redrawn.
                        model.setDataChanged(false);
                    } else if (isBlockPaste || isMaterialF7) {// 粘贴或F7选择时记录行号，之后批量设置物料版本
                        // Version lookup is deferred: the row is only recorded here, and
                        // batchSetMaterialVersion resolves all recorded rows with one service call
                        // when the paste or F7 selection ends.
                        setIndex.add(rowindex);
                    } else {
                        DynamicObject material = (DynamicObject)this.getModel().getValue("material", rowindex);
                        if (material == null) {
                            this.getModel().setValue("materialversion", null, rowindex);
                        } else if (material.getBoolean("isenablematerialversion")) {
                            Date bizdate = new Date();
                            Long materialversion = getHighMatVerId(material.getLong("id"), bizdate, null);
                            this.getModel().setValue("materialversion", materialversion, rowindex);
                        } else {
                            this.getModel().setValue("materialversion", null, rowindex);
                        }
                    }
                }
                break;
            // 辅助属性字段值改变时
            case "auxpty":
                for (ChangeData data : changeData) {
                    int rowindex = data.getRowIndex();
                    DynamicObject entry = collection.get(data.getRowIndex());
                    Object entryId = CustomerMaterialHelper.getPkValue(entry);
                    // 引用判断
                    if (!Objects.equals(0L, entryId)) {
                        boolean isRefrenced = this.checkRef(rowindex);
                        if (isRefrenced && Objects.isNull(data.getNewValue())) {
                            model.beginInit();
                            model.setValue("auxpty", data.getOldValue(), rowindex);
                            view.updateView("auxpty", rowindex);
                            model.endInit();
                            model.setDataChanged(false);
                        }
                    }
                }
                break;
            // 物料是否默认携带勾选监听，同一物料只允许一行为true
            case "ismatch":
                // During batch fill or paste, several rows can get ismatch at once, so clearing
                // other rows here is skipped; beforeDoOperation rejects duplicates on save
                // instead.
                if (isBatchFillOp || isBlockPaste) {
                    break;
                }
                DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity");
                for (ChangeData changeDatum : changeData) {
                    int rowIndex = changeDatum.getRowIndex();
                    Object newValue = changeDatum.getNewValue();
                    // 如果新值为true，则将其他行的ismatch置为false
                    if (Boolean.TRUE.equals(newValue)) {
                        DynamicObject curRow = entryentity.get(rowIndex);
                        DynamicObject curMat = curRow.getDynamicObject("material");
                        getModel().beginInit();
                        // Rows match on the material's masterid. Example: rows 0 and 2 both hold
                        // master M and the user ticks row 2, so row 0's ismatch becomes false.
                        // Rows without a material are left unchanged.
                        for (int i = 0; i < entryentity.size(); i++) {
                            if (i != rowIndex) {
                                DynamicObject row = entryentity.get(i);
                                // 如果物料主键一致则置为false
                                if (row.getDynamicObject("material") != null && curMat != null && Objects
                                    .equals(row.getDynamicObject("material").get("masterid"), curMat.get("masterid"))) {
                                    getModel().setValue("ismatch", Boolean.FALSE, i);
                                    getView().updateView("ismatch", i);
                                }
                            }
                        }
                        getModel().endInit();
                    }
                }
                break;
            default:
        }
    }

    private boolean checkRef(int rowIndex) {
        // A row counts as referenced when the validator returns a non-empty message for it; the
        // result comes from the getRefMsg cache.
        String refMsg = getRefMsg(rowIndex);
        return StringUtils.isNotEmpty(refMsg);
    }

    private String getRefMsg(int rowIndex) {
        // Checks one row at a time against the current entry collection and keeps the message
        // under the row index. A later call for the same index returns the kept message even if
        // the rows have changed since.
        return refIndexMap.computeIfAbsent(rowIndex, i -> {
            LinkedHashMap<Integer, String> refMsgMap =
                CustomerMaterialHelper.getBdEntryRowRefValidator().checkRef(getModel().getEntryEntity("entryentity"),
                    new int[] {rowIndex});
            return refMsgMap.get(rowIndex);
        });

    }

    @Override
    public void afterBindData(EventObject e) {
        // Restores field visibility from the stored setting type when a saved bill is opened;
        // afterCreateNewData does the same only for new bills.
        super.afterBindData(e);
        String settingType = (String)this.getModel().getValue("settingtype");
        if ("A".equals(settingType)) {// 控制客户类型
            this.getView().setVisible(Boolean.TRUE, new String[] {"customer"});
            this.getView().setVisible(Boolean.FALSE, new String[] {"customergroup"});
        }
        if ("B".equals(settingType)) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"customer"});
            this.getView().setVisible(Boolean.TRUE, new String[] {"customergroup"});
        }
    }

    /**
     * 保存、提交前校验明细及默认携带勾选
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        AbstractOperate operate = (AbstractOperate)args.getSource();
        String key = operate.getOperateKey();
        // Set for every operation, not only save and submit, so a batch fill started from the grid
        // is recognised in propertyChanged.
        isBatchFillOp = operate instanceof BatchFillEntry;
        if ("save".equals(key) || "submit".equals(key)) {
            // The marker is read and removed before anything else, so only the save or submit that
            // confirmCallBack re-invokes bypasses the checks below.
            String operation = this.getView().getPageCache().get(REOPERATE_CACHE_KEY);
            this.getView().getPageCache().remove(REOPERATE_CACHE_KEY);
            // The current key is stored even on the re-invoked run, so OPERATE_CACHE_KEY always
            // holds the latest save or submit.
            this.getView().getPageCache().put(OPERATE_CACHE_KEY, key);
            if (StringUtils.isNotEmpty(operation)
                && (RESUBMIT_CACHE_VALUE.equals(operation) || RESAVE_CACHE_VALUE.equals(operation))) {
                return;
            }

            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            if (CollectionUtils.isEmpty(entryEntity)) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("明细信息不能为空。",
                    "CustomerMaterialFormPlugin_3", "bd-master-formplugin"));
                return;
            }
            // The missing-material check applies only when the bill has exactly one row; with two
            // or more rows, rows without a material are not rejected here.
            if (entryEntity.size() == 1) {
                DynamicObject material = entryEntity.get(0).getDynamicObject("material");
                if (Objects.isNull(material)) {
                    args.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("明细信息物料编码不能为空。",
                        "CustomerMaterialFormPlugin_4", "bd-master-formplugin"));
                    return;
                }
            }

            // Groups ticked rows by material number; rows without a material are left out.
            // Example: rows with seq 1 and 3 both tick material number M01, so one error reads
            // with "1、3" as its row list.
            Map<String, List<DynamicObject>> materialMatchMap =
                entryEntity.stream().filter(x -> x.getBoolean("ismatch") && x.getDynamicObject("material") != null)
                    .collect(Collectors.groupingBy(x -> x.getDynamicObject("material").getString("number")));
            if (!materialMatchMap.isEmpty()) {
                List<String> errors = new ArrayList<>();
                for (Map.Entry<String, List<DynamicObject>> setEntry : materialMatchMap.entrySet()) {
                    List<DynamicObject> rows = setEntry.getValue();
                    if (rows.size() > 1) {
                        String seqString = rows.stream().map(r -> r.getString("seq")).collect(Collectors.joining("、"));
                        String msg = ResManager.loadKDString("第%s行，不能勾选同一个物料为默认携带。",
                            "CustomerMaterialFormPlugin_6", "bd-master-formplugin", seqString);
                        errors.add(msg);
                    }
                }
                if (CollectionUtils.isNotEmpty(errors)) {
                    args.setCancel(true);
                    this.getView().showTipNotification(String.join("\n", errors));
                    return;
                }
            }
            // Runs only after the local checks pass; it may still cancel the operation and ask the
            // user.
            checkCustomerMaterialIsMatch(args);
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        // Row deletion is delegated to the shared validator, which receives the event and so can
        // stop the deletion of referenced rows.
        String entryKey = e.getEntryProp().getName();
        if ("entryentity".equals(entryKey)) {
            BdEntryRowRefValidator validator = CustomerMaterialHelper.getBdEntryRowRefValidator();
            validator.checkRefBeforeDel(this.getView(), this.getModel().getEntryEntity(entryKey), e);
        }
    }

    @Override
    public void beforeBatchFillEntry(BeforeBatchFillEntryArgs e) {
        super.beforeBatchFillEntry(e);
        // Passes batch fill of the entry grid to the auxiliary-property helper, naming the entry
        // "entryentity" and the field "auxpty".
        MaterialAuxptyHelper.beforeBatchFillEntry4AuxPty(this.getView(), e, "entryentity", "auxpty");
    }

    private void checkCustomerMaterialIsMatch(BeforeDoOperationEventArgs args) {
        IDataModel model = getModel();
        // Reads the organization and bill keys and passes them, with the setting type, rows,
        // customers and groups, to the helper that looks for matched materials.
        Long createOrgId = (Long)CustomerMaterialHelper.getPkValue((DynamicObject)model.getValue("createorg"));
        Long pkValue = (Long)getModel().getDataEntity().getPkValue();

        List<Triple<Long, Long, String>> matchedMaterials = CustomerMaterialHelper
            .getMatchedMaterials(new CustomerMaterialParam(pkValue, createOrgId, (String)model.getValue("settingtype"),
                model.getEntryEntity("entryentity"), (DynamicObjectCollection)model.getValue("customer"),
                (DynamicObjectCollection)model.getValue("customergroup")));
        // No conflict means the operation goes ahead unchanged.
        if (CollectionUtils.isEmpty(matchedMaterials)) {
            return;
        }
        // The right element of each triple is joined with commas into the confirm text; the left
        // and middle elements go into the page cache instead.
        String materialNum = matchedMaterials.stream().map(Triple::getRight).collect(Collectors.joining(","));
        getView().showConfirm(MessageFormat.format(ResManager.loadKDString(
            "物料“{0}”，已存在一个客户物料默认勾选，将以本次默认勾选替换，是否确认？", "CustomerMaterialFormPlugin_7",
            "bd-master-formplugin"), materialNum), MessageBoxOptions.OKCancel,
            new ConfirmCallBackListener(CALLBACK_ID_CUSMAT, this));
        getView().getPageCache().put(MATERIAL_MATCHED_CACHE_KEY, wrapMatchedResult(matchedMaterials));
        // Always cancels the current operation when conflicts exist. The work resumes only if the
        // user confirms, through confirmCallBack.
        args.setCancel(true);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        MessageBoxResult result = event.getResult();
        String key = event.getCallBackId();
        IPageCache pageCache = getView().getPageCache();
        if (CALLBACK_ID_CUSMAT.equals(key)) {
            if (MessageBoxResult.Yes.equals(result)) {
                String materialJson = pageCache.get(MATERIAL_MATCHED_CACHE_KEY);
                String operation = pageCache.get(OPERATE_CACHE_KEY);
                if (StringUtils.isEmpty(materialJson)) {
                    return;
                }
                List<Object[]> paramList = new ArrayList<>(10);
                // The cached JSON decodes into a list whose entries are arrays; each array becomes
                // the parameter row (fid, fmaterialid) for the batch update. Entries that are not
                // arrays are skipped.
                for (Object array : JsonUtil.decodeFromString(materialJson, List.class)) {
                    if (array instanceof JSONArray) {
                        Object[] objects = ((JSONArray)array).toArray();
                        paramList.add(objects);
                    }
                }
                if (CollectionUtils.isEmpty(paramList)) {
                    return;
                }
                // The flag update and the re-invoked save or submit run in the same transaction
                // scope. An exception from either one, or an operation that does not succeed, marks
                // the whole scope for rollback, so the other bills' flags are not cleared unless the
                // operation also goes through.
                try (TXHandle txHandle = TX.required(TRANSACTION_KEY)) {
                    try {
                        String updateSql = "UPDATE t_bd_customermaterialinfo SET fismatch = '0' where fid = ? AND fmaterialid = ?";
                        DB.executeBatch(new DBRoute("sys"), updateSql, paramList);
                        OperationResult opResult;
                        if ("save".equals(operation)) {
                            // The marker must be in place before invokeOperation, because
                            // beforeDoOperation runs inside that call and would otherwise raise
                            // the same confirm again.
                            this.getView().getPageCache().put(REOPERATE_CACHE_KEY, RESAVE_CACHE_VALUE);
                            opResult = getView().invokeOperation("save");
                        } else {
                            this.getView().getPageCache().put(REOPERATE_CACHE_KEY, RESUBMIT_CACHE_VALUE);
                            opResult = getView().invokeOperation("submit");
                        }
                        if (!opResult.isSuccess()) {
                            txHandle.markRollback();
                        }
                    } catch (Exception ex) {
                        txHandle.markRollback();
                        log.info("客户物料默认携带覆盖失败，materials -> {}", materialJson);
                        getView().showErrorNotification(ResManager.loadKDString("客户物料默认携带覆盖失败。",
                            "CustomerMaterialFormPlugin_9", "bd-master-formplugin"));
                    }
                }
            } else if (result == MessageBoxResult.Cancel) {
                // On cancel the parked conflicts are dropped, and the bill stays unsaved, since
                // the operation was cancelled earlier.
                getView().getPageCache().remove(MATERIAL_MATCHED_CACHE_KEY);
            }
        } else if ("createorg".equals(key)) {
            // Confirmed organization switch: the name, customers and groups are cleared, all
            // detail rows are deleted, and the setting type returns to customer. Setting the type
            // also runs the settingtype branch of propertyChanged.
            if (result == MessageBoxResult.Yes) {
                getModel().setValue("name", null);
                getModel().setValue("settingtype", SettingTypeEnum.CUSTOMER.getCode());
                getModel().setValue("customer", null);
                getModel().setValue("customergroup", null);
                getModel().deleteEntryData("entryentity");
            } else {
                // Declined switch: the organization id cached by propertyChanged is written back
                // inside beginInit/endInit, which keeps the restore from raising the confirm
                // again. The cached "0" means there was no organization before, so the field is
                // set to null.
                String orgId = pageCache.get(key);
                if (StringUtils.isNotEmpty(orgId)) {
                    getModel().beginInit();
                    if ("0".equals(orgId)) {
                        getModel().setValue(key, null);
                    } else {
                        getModel().setValue(key, Long.parseLong(orgId));
                    }
                    getView().updateView(key);
                    getModel().endInit();
                }
            }
        }
    }

    private String wrapMatchedResult(List<Triple<Long, Long, String>> matchedMaterials) {
        // Keeps only the left and middle of each triple. Example: triples (101, 202, "M01") and
        // (103, 204, "M02") become [[101,202],[103,204]].
        List<Object[]> result = matchedMaterials.stream().map(val -> new Object[] {val.getLeft(), val.getMiddle()})
            .collect(Collectors.toList());
        return JsonUtil.encodeToString(result);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // After a submit the entry grid is redrawn, and after an unaudit or disable the whole bill
        // is refreshed. The batch-fill flag is reset after every operation.
        super.afterDoOperation(args);
        String key = ((AbstractOperate)args.getSource()).getOperateKey();
        if ("submit".equals(key)) {
            getView().updateView("entryentity");
        }

        if ("unaudit".equals(key) || "disable".equals(key)) {
            getView().invokeOperation("refresh");
        }
        isBatchFillOp = false;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Adds list filters or blocks the selector per field. Material, customer and customer
        // group all need a sales organization before they can be picked.
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        final ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        DynamicObject org = (DynamicObject)this.getModel().getValue("createorg");
        switch (fieldKey) {
            case "material":
                if (org == null) {
                    setOrgMustinputTips(beforeF7SelectEvent);
                    return;
                }
                Long orgId = (Long)CustomerMaterialHelper.getPkValue(org);
                // Limits the material list to materials that have sales information visible to the
                // selected organization.
                showParameter.getListFilterParameter().getQFilters().add(getMaterialIdFilter(orgId));
                break;
            case "customer":
            case "customergroup":
                // 客户、客户组别必须先录入销售组织
                if (org == null) {
                    setOrgMustinputTips(beforeF7SelectEvent);
                }
                break;
            case "materialversion":
                // The version list covers only the current row's material, using the versions
                // valid on today's date. Without a material, a tip is shown and the selector is
                // cancelled.
                int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
                DynamicObject material = (DynamicObject)this.getModel().getValue("material", rowIndex);
                if (material != null) {
                    Date bizdate = new Date();
                    List<Long> allMatVerIds = getAllMatVerIds(material.getLong("id"), bizdate, null);
                    QFilter qFilter = new QFilter("id ", "in", allMatVerIds);
                    showParameter.getListFilterParameter().getQFilters().add(qFilter);
                } else {
                    String materialMsg = ResManager.loadKDString("物料编码", "CustomerMaterialFormPlugin_11", "bd-master-formplugin");
                    String msg = String.format(ResManager.loadKDString("请先选择“%1$s”。", "CustomerMaterialFormPlugin_12", "bd-master-formplugin"), materialMsg);
                    this.getView().showTipNotification(msg);
                    beforeF7SelectEvent.setCancel(true);
                }
            default:
        }
    }

    private OrmInput getMaterialIdsByInfo(final Long orgId, final String infoNumber) {
        // Builds a query of the masterid column of the given entity, restricted by the base-data
        // filter of the organization.
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(infoNumber, orgId);
        return new OrmInput(this.getClass().getName(), infoNumber, "masterid", new QFilter[] {baseDataFilter});
    }

    private QFilter getMaterialIdFilter(Long orgId) {
        List<Object> materialIds = new ArrayList<>();
        OrmInput salInput = getMaterialIdsByInfo(orgId, "bd_materialsalinfo");
        // The data set is closed by try-with-resources after all master ids are read. If none are
        // found, the filter is "id in" an empty list.
        try (DataSet dataSet = Algo.create(this.getClass().getName()).createDataSet(new Input[] {salInput})) {
            for (Row row : dataSet) {
                materialIds.add(row.get("masterid"));
            }
        }
        return new QFilter("id", "in", materialIds);
    }

    private void setOrgMustinputTips(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Cancels the selector and tells the user the sales organization must be filled first.
        beforeF7SelectEvent.setCancel(true);
        this.getView().showTipNotification(ResManager.loadKDString("销售组织不能为空。", "CustomerMaterialFormPlugin_10",
            "bd-master-formplugin"));
    }

    @Override
    public void entryGridSetRowData(EntryGridSetRowDataEvent e) {
        // 设置当前row为单元格粘贴，在propertyChanged中根据这个值进行判断是否需要逻辑处理。
        isBlockPaste = true;
        // A paste is starting, so row indexes are collected afresh for the batch version lookup.
        setIndex = new HashSet<>(1);
    }

    @Override
    public void entryGridAfterSetRowData(EntryGridSetRowDataEvent e) {
        // 参数处理完毕设置粘贴值为false
        isBlockPaste = false;
        Map<String, List<Tuple<Integer, Object>>> valData = e.getValues();

        List<Tuple<Integer, Object>> materialValues = e.getValues().get("material");
        // Batch-fills versions only when the paste included material. When the paste also carried
        // a materialversion column, the pasted versions are kept.
        if (CollectionUtils.isNotEmpty(materialValues) && !valData.containsKey("materialversion")) {
            batchSetMaterialVersion(setIndex);
        }
    }

    @Override
    public void beforeBasedataSetValue(BeforeBasedataSetValueEvent beforeBasedataSetValueEvent) {
        // A material value is about to be set from a selection. The F7 flag makes propertyChanged
        // defer version lookup, and the row index set starts empty.
        BasedataEdit basedataEdit = (BasedataEdit)beforeBasedataSetValueEvent.getSource();
        if (basedataEdit != null) {
            if (basedataEdit.getKey().equals("material")) {
                isMaterialF7 = true;
                setIndex = new HashSet<>(1);
            }
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent e) {
        // The selection is done, so the flag is cleared and the rows collected while it was set
        // get their versions.
        isMaterialF7 = false;
        Control source = (Control)e.getSource();
        String key = source.getKey();
        if ("material".equals(key)) {
            batchSetMaterialVersion(setIndex);
        }
    }

    private void batchSetMaterialVersion(Set<Integer> setIndex) {
        // 选择多个物料或者粘贴多个物料，都走这里
        if (setIndex == null || setIndex.isEmpty()) {
            return;
        }

        Map<Long, Date> master2DateMap = getMaterialVersionParams(setIndex);
        // No recorded row has a material with versioning enabled, so every recorded row gets a
        // null version without calling the service.
        if (master2DateMap.isEmpty()) {
            for (int rowIndex : setIndex) {
                this.getModel().setValue("materialversion", null, rowIndex);
            }
            return;
        }
        Map<Long, Long> materialVersionMap = batchGetHighMatVerId(master2DateMap, null);
        for (int rowIndex : setIndex) {
            DynamicObject material = (DynamicObject)this.getModel().getValue("material", rowIndex);
            if (material == null) {
                this.getModel().setValue("materialversion", null, rowIndex);
                continue;
            }
            if (material.getBoolean("isenablematerialversion")) {
                long materialmasterId = material.getLong("id");
                // Looks up the version by the material's "id". A versioned material that the
                // service returns nothing for gets a null version.
                Long materialVersionId = materialVersionMap.get(materialmasterId);
                this.getModel().setValue("materialversion", materialVersionId, rowIndex);
            } else {
                this.getModel().setValue("materialversion", null, rowIndex);
            }
        }
    }

    private Map<Long, Date> getMaterialVersionParams(Set<Integer> indexSet) {
        // All rows share one date, taken once. Rows with the same material become one map key, so
        // the service is asked once per material.
        Date bizDate = new Date();
        Map<Long, Date> master2DateMap = new HashMap<>(1);
        for (int rowIndex : indexSet) {
            DynamicObject material = (DynamicObject)this.getModel().getValue("material", rowIndex);
            if (material != null) {
                long materialmasterId = material.getLong("id");
                // Skips materials with id 0 and materials without versioning;
                // batchSetMaterialVersion sets those rows to null itself.
                if (materialmasterId == 0 || !material.getBoolean("isenablematerialversion")) {
                    continue;
                }
                master2DateMap.put(materialmasterId, bizDate);
            }
        }
        return master2DateMap;
    }

    private Long getHighMatVerId(Long masterId, Date date, QFilter otherQfil) {
        // Calls the "getHighMatVerId" method of MaterVerService through the platform's
        // cross-application dispatch ("bd", "mpdm") and casts the returned value to Long.
        return (Long)DispatchServiceHelper.invokeBizService("bd", "mpdm", "MaterVerService", "getHighMatVerId",
            new Object[] {masterId, date, otherQfil});
    }

    private List<Long> getAllMatVerIds(Long masterId, Date date, QFilter otherQfil) {
        // Calls "getAllMatVerIds" the same way; the ids returned become the "in" filter of the
        // material-version selector.
        return (List)DispatchServiceHelper.invokeBizService("bd", "mpdm", "MaterVerService", "getAllMatVerIds",
            new Object[] {masterId, date, otherQfil});
    }

    public static Map<Long, Long> batchGetHighMatVerId(Map<Long, Date> master2DateMap, QFilter otherQfil) {
        // Calls the batch version lookup with a map from master id to date; the result maps master
        // id to version id and is read by batchSetMaterialVersion.
        return (Map)DispatchServiceHelper.invokeBizService("bd", "mpdm", "MaterVerService", "batchGetHighMatVerId",
            new Object[] {master2DateMap, otherQfil});
    }
}
