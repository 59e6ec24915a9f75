/*
 * Drives the customer master-data form ("bd_customer") by reacting to platform view events.
 * initialize and registerListener set the starting field states and make this plugin the hyperlink
 * and F7 listener for the controls it narrows. beforeF7Select filters lookups, and initImportData
 * resolves each imported linkman's associated address to an id. propertyChanged, typeChange and
 * afterDoOperation keep the internal-company checkbox, its company field and the bank entry
 * enabled or disabled in step. A successful "showsupplier" operation opens a supplier picker whose
 * close tag routes the choice back through closedCallBack. The page cache key "internal_company"
 * is set after a successful internal-company change and removed after save or submit.
 */
package kd.bd.master;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bd.master.consts.CustomerStatusConst;
import kd.bd.master.enums.PartnerType;
import kd.bd.master.helper.AddressHelper;
import kd.bd.master.helper.BizInfoHelper;
import kd.bd.master.helper.BizpartnerHelper;
import kd.bd.master.helper.FillDataHelper;
import kd.bd.master.helper.GroupStandardHelper;
import kd.bd.master.helper.MasterDataHelper;
import kd.bd.master.util.FormShowParameterUtil;
import kd.bos.bd.pojo.BaseDataFieldRuleDTO;
import kd.bos.bd.service.CtrlStrategyConfigService;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.UserEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;

/**
 * desc: 基础资料—客户
 */
public class CustomerFormPlugin extends MasterDataBaseFormPlugin implements BeforeF7SelectListener {
    /**
     * Instance helper used only by the groupid F7 branch; the other GroupStandardHelper calls in
     * this class are static.
     */
    private GroupStandardHelper groupStandardHelper = new GroupStandardHelper();
    private static final Log log = LogFactory.getLog(CustomerFormPlugin.class);

    /**
     * Operation key compared in afterDoOperation to start the link-supplier flow.
     */
    private static String SHOW_LINK_SUPPLIER_OPERATION = "showsupplier";
    /**
     * Action id shared by the CloseCallBack built in showSupplierF7List and the check in
     * closedCallBack; both sides must use this same value or the selection is never handled.
     */
    private static String LINK_SUPPLIER_CLOSE_TAG = "linkSupplier";

    @Override
    public String getType() {
        // Entity key passed as the type argument to most helper calls in this class.
        return "bd_customer";
    }

    @Override
    public void initialize() {
        super.initialize();
        // deleteidentity starts hidden and disabled, but propertyChanged still reacts when its
        // value is set through the model.
        this.getView().setVisible(Boolean.FALSE, new String[]{"deleteidentity"});
        this.getView().setEnable(Boolean.FALSE, new String[]{"deleteidentity"});
        this.getView().setVisible(Boolean.TRUE, new String[]{"bizpartner"});
        // Without partner support, every control inside fieldsetpanelap is disabled; with it,
        // bizpartner stays visible but is no longer required.
        if (!BizpartnerHelper.isEnablepartner()) {
            Container ctr = this.getControl("fieldsetpanelap");
            if (ctr != null) {
                for (Control ct : ctr.getItems()) {
                    this.getView().setEnable(Boolean.FALSE, new String[]{ct.getKey()});
                }
            }
        } else {
            ((BasedataEdit) this.getView().getControl("bizpartner")).setMustInput(false);
        }

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each control lookup is null-checked, so a layout that lacks one of these controls only
        // skips that listener.
        EntryGrid entryGrid = this.getView().getControl("entry_address");
        if (entryGrid != null) {
            entryGrid.addHyperClickListener(this);
        }
        UserEdit userEdit = this.getControl("salerid");
        if (userEdit != null) {
            userEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit standardid = this.getControl("standardid");
        if (standardid != null) {
            standardid.addBeforeF7SelectListener(this);
        }
        BasedataEdit groupid = this.getControl("groupid");
        if (groupid != null) {
            groupid.addBeforeF7SelectListener(this);
        }
        BasedataEdit associatedaddress = this.getView().getControl("associatedaddress");
        if (associatedaddress != null) {
            associatedaddress.addBeforeF7SelectListener(this);
        }
    }

    /**
     * 处理控件点击事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        String operationKey = evt.getOperationKey();
        // Only the save-standard button on the tabpageap toolbar is handled here; other items go
        // no further than super.
        if ("tabpageap".equals(key) && "btn_savestandard".equals(operationKey)) {

            // try-with-resources closes the trace span on the early returns as well.
            try (TraceSpan span = Tracer.create("CustomerFormPlugin", "setSupGroupStandard")) {
                //新增状态客户提示需要先保存客户.
                boolean exists = MasterDataHelper.checkMasterDataExit(this.getModel(), this.getType());
                // As the existing comment says, an unsaved customer only gets a tip asking for a
                // save, and nothing else runs.
                if (!exists) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先保存客户。",
                            "Customer2FormPlugin_15", "bd-master-formplugin"));
                    return;
                }

                String result = MasterDataHelper.checkGroupEnable(this.getModel(), this.getView(), this.getType());
                // A non-null result is a message to show, and it stops the standard save.
                if (result != null) {
                    this.getView().showTipNotification(result);
                    return;
                }
                //客户，供应商维护分类标准。强制保存分类标准。
                boolean isGroupNew = new MasterDataHelper().checkGroupNew(this.getModel().getDataEntity(),
                        this.getType(), this.getView());
                // The group standard is saved only when checkGroupNew reports true.
                if (isGroupNew) {
                    setCusGroupStandard(getModel(), getView());
                }

            }
        } else if ("tabpageap_address".equals(key)) {
            // Address tab operations go to AddressHelper, and a KDBizException becomes an error
            // notification; other exceptions are not caught here.
            try {
                AddressHelper.addressOperate(operationKey, this, getModel(), getView(), "bd_customer");
            } catch (KDBizException e) {
                getView().showErrorNotification(e.getMessage());
            }
        }
    }


    /**
     * Saves the entry_groupstandard rows, and only on success reloads the standard data into the
     * model and view, shows a success tip and clears the dirty flag.
     */
    private void setCusGroupStandard(IDataModel model, IFormView view) {
        boolean result = GroupStandardHelper.saveGroupStandard(model.getDataEntity(),
                model.getEntryEntity("entry_groupstandard"), this.getType(), view);
        if (result) {
            GroupStandardHelper.setGroupStandard(model.getDataEntity().getPkValue(),
                    MasterDataHelper.getUseOrg(view).toString(), null, model, view, this.getType());
            GroupStandardHelper.setGrouptandard(model, view, this.getPageCache(), this.getType());
            view.showSuccessNotification(ResManager.loadKDString("分类标准保存成功。",
                    "Customer2FormPlugin_16", "bd-master-formplugin"));
            // Clearing the changed flag keeps the rows just written from counting as pending edits
            // of the customer.
            model.setDataChanged(false);
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        String fieldName = event.getFieldName();
        // Only the addnumber column link opens the address, as a modal bd_address form in edit
        // mode. The form gets flags marking the caller as a customer, the customer's pk as
        // customerid and the close tag "customeraddress".
        if ("addnumber".equals(fieldName)) {
            Object addressid = getModel().getValue("addid");
            BillShowParameter formShowParameter = null;
            formShowParameter = FormShowParameterUtil.createFormShowParameter("bd_address", addressid, ResManager.loadKDString("地址",
                    "CustomerAddressFormPlugin_1", "bd-master-formplugin"), ShowType.Modal, OperationStatus.EDIT);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "customeraddress"));
            formShowParameter.setCustomParam("isSupplier", false);
            formShowParameter.setCustomParam("isCustomer", true);
            formShowParameter.setCustomParam("customerid", this.getModel().getDataEntity().getPkValue().toString());
            getView().showForm(formShowParameter);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);
        String fieldKey = event.getProperty().getName();
        // A record without a pk gets no extra lookup filtering at all; only super's handling
        // applies.
        Object customerid = getModel().getDataEntity().getPkValue();
        if (customerid == null) {
            return;
        }
        // The salesperson picker is told not to show partners through a custom parameter.
        if ("salerid".equals(fieldKey)) {
            FormShowParameter param = event.getFormShowParameter();
            param.setCustomParam("isShowPartner", Boolean.FALSE);
        } else if ("standardid".equals(fieldKey)) {
            GroupStandardHelper.addGroupStandardbeforeF7Select(this.getModel(), "bd_customer", event);
        } else if ("groupid".equals(fieldKey)) {
            this.groupStandardHelper.addGroupbeforeF7Select(this.getModel(), event, this.getType());
        } else if ("associatedaddress".equals(fieldKey)) {
            // Associated addresses are limited to this customer's rows whose invalid flag is "0".
            // setQFilters replaces any filters already on the list with these two.
            QFilter qf1 = new QFilter("customerid", "=", String.valueOf(customerid));
            QFilter qf2 = new QFilter("invalid", "=", "0");
            List<QFilter> qfs = new ArrayList<QFilter>();
            qfs.add(qf1);
            qfs.add(qf2);
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            showParameter.getListFilterParameter().setQFilters(qfs);
        }
    }

    @Override
    public void initImportData(InitImportDataEventArgs e) {
        super.initImportData(e);
        // Before import, each row's linkmans that carry an associatedaddress map get that map's id
        // filled in. With a customer id, the address is looked up by that id and the address
        // number. Without one, the code resolves create org number to org, then customer number
        // plus org to customer, then the address. Each failure adds a cancel message for that row
        // and linkman index and moves to the next linkman.
        List<Map<String, Object>> datas = e.getSourceDataList();
        for (int row = 0; row < datas.size(); row++) {
            List linkmans = (List) datas.get(row).get("entry_linkman");
            // String.valueOf turns a missing value into the text "null", which is why the checks
            // below compare against "null" as well as empty.
            String id = String.valueOf(datas.get(row).get("id"));
            String number = String.valueOf(datas.get(row).get("number"));
            Map<String, Object> creatOrg = (Map<String, Object>) datas.get(row).get("createorg");

            if (linkmans != null && linkmans.size() > 0) {
                for (int i = 0; i < linkmans.size(); i++) {
                    Map<String, Object> lk = (Map<String, Object>) linkmans.get(i);
                    Map<String, Long> associatedaddress = (Map<String, Long>) lk.get("associatedaddress");
                    if (associatedaddress != null) {
                        // Example: id "123" with address number "A01" queries bd_address where
                        // customerid = 123 and number = A01, and writes that pk into the map.
                        if (!"null".equals(id) && !StringUtils.isEmpty(id)) {
                            DynamicObject address = BusinessDataServiceHelper.loadSingleFromCache("bd_address",
                                    new QFilter[]{new QFilter("customerid", "=", id),
                                            new QFilter("number", "=", associatedaddress.get("number"))});
                            if (address == null) {
                                e.addCancelMessage(row, i, 0,
                                        ResManager.loadKDString("输入的关联地址信息不存在。",
                                                "CustomerFormPlugin_0", "bd-master-formplugin"));
                                continue;
                            }
                            // The id goes into the same map the linkman already holds, so the put
                            // back into the list stores the same reference again.
                            associatedaddress.put("id", Long.valueOf(address.getPkValue().toString()));
                            ((Map<String, Object>) linkmans.get(i)).put("associatedaddress", associatedaddress);
                        } else {
                            // The fallback path needs both a customer number and a non-empty
                            // createorg map; otherwise the combined "id or create org with number"
                            // message below is recorded.
                            if (!"null".equals(number) && !StringUtils.isEmpty(number) &&
                                    creatOrg != null && creatOrg.size() > 0) {
                                String orgnumber = String.valueOf(creatOrg.get("number"));
                                // A createorg map without a usable number falls through to the
                                // "create organisation cannot be empty" message.
                                if (!"null".equals(orgnumber) && !StringUtils.isEmpty(orgnumber)) {
                                    DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org",
                                            new QFilter[]{new QFilter("number", "=", orgnumber)});
                                    if (org == null) {
                                        e.addCancelMessage(row, i, 0,
                                                ResManager.loadKDString("客户创建组织不存在。",
                                                        "CustomerFormPlugin_3", "bd-master-formplugin"));
                                        continue;
                                    }
                                    // The customer is matched by number within the resolved create
                                    // org, because the number alone is not used as the key here.
                                    DynamicObject customer =
                                            BusinessDataServiceHelper.loadSingleFromCache("bd_customer",
                                                    new QFilter[]{new QFilter("number", "=", number),
                                                            new QFilter("createorg", "=", org.getPkValue())});
                                    if (customer == null) {
                                        e.addCancelMessage(row, i, 0,
                                                ResManager.loadKDString("客户数据不存在。",
                                                        "CustomerFormPlugin_4", "bd-master-formplugin"));
                                        continue;
                                    }
                                    DynamicObject address = BusinessDataServiceHelper.loadSingleFromCache("bd_address",
                                            new QFilter[]{new QFilter("customerid", "=",
                                                    customer.getPkValue().toString()),
                                                    new QFilter("number", "=", associatedaddress.get("number"))});
                                    if (address == null) {
                                        e.addCancelMessage(row, i, 0, ResManager.loadKDString("输入的关联地址信息不存在。",
                                                "CustomerFormPlugin_0", "bd-master-formplugin"));
                                        continue;
                                    }
                                    associatedaddress.put("id", Long.valueOf(address.getPkValue().toString()));
                                    ((Map<String, Object>) linkmans.get(i)).put("associatedaddress", associatedaddress);

                                    // Skips the two failure messages that follow once the address
                                    // has been resolved.
                                    continue;
                                }
                                e.addCancelMessage(row, i, 0, ResManager.loadKDString("创建组织不能为空。",
                                        "CustomerFormPlugin_2", "bd-master-formplugin"));
                                continue;
                            }
                            e.addCancelMessage(row, i, 0, ResManager.loadKDString("客户内码或客户创建组织与客户编码不能同时为空。",
                                    "CustomerFormPlugin_1", "bd-master-formplugin"));
                        }
                    }
                }
            }
        }
    }

    @Override
    public void tabSelected(TabSelectEvent event) {
        super.tabSelected(event);
        String tabKey = event.getTabKey();
        // The business and invoice tabs both refresh the invoice, payment and delivery customer
        // fields when shown.
        if ("tabpageap_biz".equals(tabKey) || "tabpageap_inv".equals(tabKey)) {
            getView().updateView("invoicecustomerid");
            getView().updateView("paymentcustomerid");
            getView().updateView("delivercustomerid");
        } else if ("tabpageap_linkman".equals(tabKey)) {
            // Opening the linkman tab reapplies the entry filter keyed on deleteidentity.
            this.addEntryGridFilter("entry_linkman", "deleteidentity");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        super.propertyChanged(event);
        ChangeData[] changeSet = event.getChangeSet();
        IDataEntityProperty property = event.getProperty();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String propertyName = property.getName();
        if ("name".equals(propertyName)) {
            // Only the first change in the set is used, for this field and the branches below.
            Object oldNameValue = changeSet[0].getOldValue();
            try {
                // Errors from filling data by name are logged and swallowed, so the name edit
                // itself still stands.
                FillDataHelper.input(view, model, propertyName, oldNameValue);
            } catch (Exception e) {
                log.error("加载客户数据异常", e);
            }
        } else if ("type".equals(propertyName)) {
            this.typeChange(changeSet);
        } else if ("deleteidentity".equals(propertyName)) {
            Boolean newValue = (Boolean) changeSet[0].getNewValue();
            if (newValue) {
                addEntryGridFilter("entry_linkman", "deleteidentity");
            }
        } else if ("chkisinternalcompany".equals(propertyName)) {
            // Ticking the checkbox enables internal_company; unticking clears the company before
            // disabling it. Either way the bank entry rules are then evaluated again.
            Boolean newValue = (Boolean) changeSet[0].getNewValue();
            if (newValue) {
                this.getView().setEnable(Boolean.TRUE, new String[]{"internal_company"});
            } else {
                this.getModel().setValue("internal_company", null);
                this.getView().setEnable(Boolean.FALSE, new String[]{"internal_company"});
            }
            internalCompanyChageSetEntryBankEnable(newValue);
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // Customer-specific view setup after binding is left to BizInfoHelper.
        new BizInfoHelper().doCustomerAfterBindData(view, model);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operation = afterDoOperationEventArgs.getOperateKey();
        // Save and submit take the else branch; every other operation key is matched below.
        if (!"save".equals(operation) && !"submit".equals(operation)) {
            if ("changeinternal_company".equals(operation)
                    && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                // String.valueOf makes an empty type "null", which is not the person value, so the
                // checkbox is still set and enabled.
                String typeValue = String.valueOf(this.getModel().getValue("type"));
                if (!PartnerType.PERSON.getValue().equals(typeValue)) {
                    this.getModel().setValue("chkisinternalcompany", Boolean.TRUE);
                    this.getView().setEnable(Boolean.TRUE, new String[]{"chkisinternalcompany"});
                    this.getView().setEnable(Boolean.TRUE, new String[]{"internal_company"});
                }

                // The cache flag is set after a successful change even when the type is person.
                this.getPageCache().put("internal_company", "true");
            } else if ("unaudit".equals(operation)) {
                this.addEntryGridFilter("entry_linkman", "deleteidentity");
            } else if (SHOW_LINK_SUPPLIER_OPERATION.equals(operation)) {
                if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                    this.showSupplierF7List();
                }
            }
        } else {
            OperationResult result = afterDoOperationEventArgs.getOperationResult();
            // After a successful save or submit, both internal-company controls are locked; the
            // cache flag is removed whatever the result.
            if (result.isSuccess()) {
                this.getView().setEnable(Boolean.FALSE, new String[]{"chkisinternalcompany"});
                this.getView().setEnable(Boolean.FALSE, new String[]{"internal_company"});
            }

            this.getView().getPageCache().remove("internal_company");
        }

    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        DynamicObject entity = this.getModel().getDataEntity();
        // A copied customer always gets the normal customer status, whatever status the source
        // record had.
        DynamicObject defaultCusSatus = BusinessDataServiceHelper
                .loadSingleFromCache(CustomerStatusConst.CUSTOMERSTATUS_NORMAL, "bd_customerstatus");
        entity.set("customerstatus", defaultCusSatus);
    }

    /**
     * Moving to person disables and clears both internal-company fields. Moving away from person
     * re-enables only the checkbox. Example: person to company skips the first block and runs the
     * second, so internal_company stays disabled until the box is ticked.
     */
    private void typeChange(ChangeData[] changeSet) {
        String oldTypeValue = String.valueOf(changeSet[0].getOldValue());
        String newTypeValue = String.valueOf(changeSet[0].getNewValue());
        if (PartnerType.PERSON.getValue().equals(newTypeValue)) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"chkisinternalcompany"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"internal_company"});
            this.getModel().setValue("chkisinternalcompany", Boolean.FALSE);
            this.getModel().setValue("internal_company", null);
        }

        if (PartnerType.PERSON.getValue().equals(oldTypeValue)) {
            this.getView().setEnable(Boolean.TRUE, new String[]{"chkisinternalcompany"});
        }

    }

    /**
     * Has an effect only when the create org is an internal account source; with no create org,
     * nothing changes. A ticked box disables the whole bank entry. Otherwise a record whose
     * masterid is another non-zero id takes its bank rules from the master's create-org field
     * rule. A record that is its own master, or has masterid 0, gets the bank entry enabled.
     */
    protected void internalCompanyChageSetEntryBankEnable(Boolean chkIsInternalCompany) {
        DynamicObject createOrg = (DynamicObject) this.getModel().getValue("createorg");
        boolean internalAccSource = false;
        if (createOrg != null) {
            Long orgPkValue = (Long) createOrg.getPkValue();
            internalAccSource = BizInfoHelper.isInternalAccSource(orgPkValue);
        }

        if (!internalAccSource) {
            return;
        } else {
            if (chkIsInternalCompany) {
                this.setBankEntryEnable(false);
                return;
            }

            Long masterid = (Long) this.getModel().getValue("masterid");
            Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
            // Example: pk 100 with masterid 50 takes the rule branch; pk 100 with masterid 100, or
            // masterid 0, goes to the else and enables the bank entry.
            if (!pkValue.equals(masterid) && !masterid.equals(0L)) {
                DynamicObject masterCreateOrg = QueryServiceHelper.queryOne("bd_customer", "createorg",
                        new QFilter[]{new QFilter("id", "=", masterid)});
                if (masterCreateOrg == null) {
                    return;
                }

                BaseDataFieldRuleDTO dataFieldRuleDTO = new CtrlStrategyConfigService().getFieldRule("bd_customer",
                        masterCreateOrg.getLong("createorg"));
                // With no rule, or an empty update map, the bank entry keeps whatever state it
                // already had.
                if (dataFieldRuleDTO != null && dataFieldRuleDTO.getUpdate() != null
                        && !dataFieldRuleDTO.getUpdate().isEmpty()) {
                    Map<String, Boolean> updateableConfig = dataFieldRuleDTO.getUpdate();
                    Boolean bankEnable = updateableConfig.get("entry_bank");
                    // The entry is enabled first, so any per-cell locks below apply on top of an
                    // enabled grid.
                    this.setBankEntryEnable(true);
                    if (bankEnable == null || !bankEnable) {
                        DynamicObjectCollection banks = this.getModel().getEntryEntity("entry_bank");
                        EntryGrid bankEntryGrid = this.getControl("entry_bank");
                        List<FieldEdit> fieldEdits = bankEntryGrid.getFieldEdits();
                        if (banks != null && !banks.isEmpty()) {
                            for (int i = 0; i < banks.size(); ++i) {
                                for (FieldEdit fieldEdit : fieldEdits) {
                                    // Keys look like "entry_bank.<field>", and fields absent from
                                    // the map default to editable. Example: a map holding
                                    // {"entry_bank.bankaccount": false} locks that column in every
                                    // existing row.
                                    String fieldKey = "entry_bank." + fieldEdit.getFieldKey();
                                    boolean enable = updateableConfig.getOrDefault(fieldKey, true);
                                    // The row index i makes each lock apply to one existing bank
                                    // row, so rows added later are not affected.
                                    fieldEdit.setEnable(fieldKey, enable, i);
                                }
                            }
                        }

                    }
                } else {
                    return;
                }
            } else {
                this.setBankEntryEnable(true);
            }

        }
    }

    /**
     * The grid and its add and delete buttons are always toggled together.
     */
    protected void setBankEntryEnable(boolean enable) {
        this.getView().setEnable(enable, new String[]{"entry_bank"});
        this.getView().setEnable(enable, new String[]{"deleteentry_bank"});
        this.getView().setEnable(enable, new String[]{"newentry_bank"});
    }

    /**
     * Opens the supplier tree F7 as a modal lookup with single selection. It lists suppliers with
     * enable "1" and status "C". When a create org is present, the platform's base-data filter for
     * bd_supplier is added for that org.
     */
    private void showSupplierF7List() {
        IFormView view = this.getView();
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId("bd_supplier");
        listShowParameter.setFormId("bos_basedatatreelistf7");
        listShowParameter.setLookUp(true);
        listShowParameter.setShowTitle(false);
        listShowParameter.setMultiSelect(false);
        listShowParameter.setShowFilter(false);
        listShowParameter.setShowClose(true);
        listShowParameter.setShowApproved(true);
        listShowParameter.setShowUsed(true);
        listShowParameter.setMustInput(true);
        listShowParameter.setHasRight(true);
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        listShowParameter.getOpenStyle().setTargetKey("_submaintab_");
        listShowParameter.setCloseCallBack(new CloseCallBack(this, LINK_SUPPLIER_CLOSE_TAG));
        DynamicObject createOrg = (DynamicObject) this.getModel().getValue("createorg");
        // The org filter, when present, is added to this same filter object.
        QFilter qfilter = new QFilter("enable", "=", "1").and(new QFilter("status", "=", "C"));
        if (createOrg != null) {
            Long orgPkValue = (Long) createOrg.getPkValue();
            QFilter orgfilter = BaseDataServiceHelper.getBaseDataFilter("bd_supplier", orgPkValue);
            qfilter.and(orgfilter);
        }

        // The filter is appended to the list's existing filters, unlike the replacement done for
        // associated addresses.
        listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
        view.showForm(listShowParameter);
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object returnData = closedCallBackEvent.getReturnData();
        String actionId = closedCallBackEvent.getActionId();
        // Only the link-supplier close is handled here; other action ids are left to super.
        if (LINK_SUPPLIER_CLOSE_TAG.equals(actionId)) {
            // Return data that is not a row collection, including null, skips the linking step but
            // still reaches the log step below.
            if (returnData instanceof ListSelectedRowCollection) {
                ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection) returnData;
                // The picker is single-select, so only the first selected row is used.
                ListSelectedRow row = listSelectedRowCollection.get(0);
                Long supplierId = (Long) row.getPrimaryKeyValue();
                MasterDataHelper.linkGenerateCustomerOrSupplier(supplierId, "bd_supplier", this.getView(), this.getModel());
            }
            // The link-supplier operation log is written on every such close, whether or not a
            // supplier came back.
            try (TraceSpan span = Tracer.create("CustomerFormPlugin", "saveOperLog");) {
                MasterDataHelper.saveOperLog("bd_customer",
                        ResManager.loadKDString("关联供应商", "CustomerFormPlugin_5", "bd-master-formplugin"),
                        ResManager.loadKDString("关联供应商完成。", "CustomerFormPlugin_6", "bd-master-formplugin"));
            }
        }
    }

}
