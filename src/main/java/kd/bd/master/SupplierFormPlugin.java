/*
 * Runs the supplier master-data form ("bd_supplier") on top of MasterDataBaseFormPlugin: it shows,
 * hides and locks controls, filters lookup lists, validates imported rows and handles the
 * link-customer flow. registerListener attaches this object to the address, purchaser,
 * classification-standard and classification fields and to the address grid, so those events
 * arrive in beforeF7Select and hyperLinkClick. Changes to type, the internal-company check box and
 * bank currency cascade into field enabling and copies of bank-row values. Save, submit, unaudit
 * and the change-internal-company operation reset those states afterwards, and the page cache key
 * internal_company is set by the change operation and removed on save or submit. The link-customer
 * operation opens a customer picker, and its close callback links the chosen customer and writes
 * an operation log.
 */
package kd.bd.master;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bd.master.consts.SupplierStatusConst;
import kd.bd.master.enums.PartnerType;
import kd.bd.master.helper.AddressHelper;
import kd.bd.master.helper.BankInfoDataInitHelper;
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
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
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

import org.apache.commons.lang.StringUtils;

/**
 * Also listens for lookup-open events on the fields wired in registerListener, so one
 * beforeF7Select method serves all of them and branches on the field name.
 */
public class SupplierFormPlugin extends MasterDataBaseFormPlugin implements BeforeF7SelectListener {

    /**
     * 分类标准帮助类，负责分类标准实现
     */
    private GroupStandardHelper groupStandardHelper = new GroupStandardHelper();

    /**
     * Used only to record a failure of FillDataHelper after the supplier name changes, so that
     * failure never reaches the user.
     */
    private static final Log log = LogFactory.getLog(SupplierFormPlugin.class);

    /**
     * 关联客户操作
     */
    private static String SHOW_LINK_CUSTOMER_OPERATION = "showcustomer";

    /**
     * 关联客户关闭标记
     */
    private static String LINK_CUSTOMER_CLOSE_TAG = "linkCustomer";

    /**
     *  获取实体标识
     */
    @Override
    public String getType() {
        // The helpers called below receive this key as their type argument, so address,
        // classification and master-data logic all act on the supplier entity.
        return "bd_supplier";
    }

    /**
     *  初始化事件
     */
    public void initialize() {
        super.initialize();

        // The delete-identity flag is hidden and read-only on every open; propertyChanged still
        // reacts if its value changes through the model.
        getView().setVisible(Boolean.FALSE, new String[]{"deleteidentity"});
        getView().setEnable(Boolean.FALSE, new String[]{"deleteidentity"});
        // 如果未启用合作伙伴,显示经济业务关系
        if (!BizpartnerHelper.isEnablepartner()) {
            getView().setVisible(Boolean.TRUE, new String[]{"bizpartner"});

            // 并锁定字段面板中的控件
            Container ctr = getControl("fieldsetpanelap2");
            if (ctr != null) {

                // Only direct children of the panel are disabled, each by its own key; a missing
                // panel is skipped.
                for (Control ct : ctr.getItems()) {
                    getView().setEnable(Boolean.FALSE, new String[]{ct.getKey()});
                }
            }
        } else {
            getView().setVisible(Boolean.FALSE, new String[]{"bizpartner"});
            // 不需要有值校验
            BasedataEdit bizpartner = getView().getControl("bizpartner");
            // With partners enabled the field is hidden, so it is also made optional; otherwise a
            // required field the user cannot see would block saving.
            bizpartner.setMustInput(false);
        }

    }

    /**
     * 注册监听事件
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Each control lookup is null-checked, so a layout that lacks a control simply gets no
        // listener for it.
        BasedataEdit billaddressEdit = this.getView().getControl("billaddress");
        if (billaddressEdit != null) {
            billaddressEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit associatedaddress = this.getView().getControl("associatedaddress");
        if (associatedaddress != null) {
            associatedaddress.addBeforeF7SelectListener(this);
        }

        // 添加对业务员字段的F7事件监听
        UserEdit userEdit = this.getControl("purchaserid");
        if (userEdit != null) {
            userEdit.addBeforeF7SelectListener(this);
        }

        // 分类标准
        BasedataEdit standardid = this.getControl("standardid");
        if (standardid != null) {
            standardid.addBeforeF7SelectListener(this);
        }

        // 分类
        BasedataEdit groupid = this.getControl("groupid");
        if (groupid != null) {
            groupid.addBeforeF7SelectListener(this);
        }

        EntryGrid entryGrid = getView().getControl("entry_address");
        if (entryGrid != null) {
            // The grid link click goes to hyperLinkClick, which acts only on the addnumber column.
            entryGrid.addHyperClickListener(this);
        }

    }

    /**
     *  按钮点击：保存分类标准及地址操作
     */
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        String operationKey = evt.getOperationKey();
        // Both the item key and the operation key must match; another button under the same tab
        // item falls through and does nothing here.
        if ("tabpageap".equals(key) && "btn_savestandard".equals(operationKey)) {
            // try-with-resources closes the trace span on every exit, including the early return
            // below.
            try (TraceSpan span = Tracer.create("SupplierFormPlugin", "setSupGroupStandard")) {
                // A supplier that is not yet stored cannot have standards saved, so only a tip is
                // shown.
                if (!MasterDataHelper.checkMasterDataExit(getModel(), getType())) {
                    getView().showTipNotification(ResManager.loadKDString("请先保存供应商。",
                            "Supplier2FormPlugin_15", "bd-master-formplugin"));
                    return;
                }
                // A null result means classification checks passed; any non-null text is the
                // reason to show and stops the save.
                String result = MasterDataHelper.checkGroupEnable(getModel(), getView(), getType());
                if (result != null) {
                    getView().showTipNotification(result);
                } else {
                    // Standards are saved only when checkGroupNew reports them as new; otherwise
                    // the click ends silently.
                    boolean isGroupNew = new MasterDataHelper().checkGroupNew(this.getModel().getDataEntity(), this.getType(), this.getView());
                    // 分类标准是新建状态的设置分类标准属性值
                    if (isGroupNew) {
                        setSupGroupStandard(getModel(), getView());
                    }
                }
            }
        } else if ("tabpageap_address".equals(key)) {
            try {
                // The operation key decides what AddressHelper does; business exceptions become an
                // error notification instead of escaping the click handler.
                AddressHelper.addressOperate(operationKey, this, getModel(), getView(), "bd_supplier");
            } catch (KDBizException e) {
                this.getView().showErrorNotification(e.getMessage());
            }
        }
    }

    private void setSupGroupStandard(IDataModel model, IFormView view) {
        // The follow-up refreshes and the success message run only when the save returns true; a
        // false result leaves the form untouched.
        boolean result = GroupStandardHelper.saveGroupStandard(model.getDataEntity(),
                model.getEntryEntity("entry_groupstandard"), this.getType(), view);
        if (result) {
            // 设置可用分类标准
            GroupStandardHelper.setGroupStandard(model.getDataEntity().getPkValue(),
                    MasterDataHelper.getUseOrg(view).toString(), null, model, view, this.getType());
            // 设置弹出分类标准
            GroupStandardHelper.setGrouptandard(model, view, this.getPageCache(), this.getType());
            view.showSuccessNotification(ResManager.loadKDString("分类标准保存成功。",
                    "Supplier2FormPlugin_16", "bd-master-formplugin"));
            // Clearing the changed flag keeps the standard save from leaving the form marked as
            // modified.
            model.setDataChanged(false);
        }
    }

    /**
     *  数据绑定之前,初始化数据
     */
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        List<ComboItem> items = BankInfoDataInitHelper.getBankAccountTypeComboList();
        ComboEdit operCombo = this.getControl("bankaccounttype");
        // A null or empty list leaves the combo's existing items in place.
        if (items != null && !items.isEmpty())
            operCombo.setComboItems(items);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);
        String fieldKey = event.getProperty().getName();
        Object supplierid = getModel().getDataEntity().getPkValue();
        // Without a primary key this method adds no field-specific filter, so every lookup opens
        // with only what the base class set.
        if (supplierid == null) {
            return;
        }

        if ("billaddress".equals(fieldKey) || "associatedaddress".equals(fieldKey)) {
            // Example: supplier key 1001 gives supplierid = "1001" and invalid = "0", so the
            // address list shows only this supplier's addresses whose invalid flag is "0".
            QFilter qf1 = new QFilter("supplierid", "=", String.valueOf(supplierid));
            QFilter qf2 = new QFilter("invalid", "=", "0");
            List<QFilter> qfs = new ArrayList<QFilter>();
            qfs.add(qf1);
            qfs.add(qf2);
            // Replaces any filters already set on the list with these two.
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            showParameter.getListFilterParameter().setQFilters(qfs);
        } else if ("purchaserid".equals(fieldKey)) {
            FormShowParameter param = event.getFormShowParameter();
            // The purchaser picker is opened with isShowPartner set to false.
            param.setCustomParam("isShowPartner", Boolean.FALSE);
        } else if ("standardid".equals(fieldKey)) {
            // 屏蔽不在分类标准分录中的分类标准数据
            GroupStandardHelper.addGroupStandardbeforeF7Select(getModel(), this.getType(), event);
        }else if ("groupid".equals(fieldKey)) {
            // 分类过滤
            groupStandardHelper.addGroupbeforeF7Select(getModel(), event, this.getType());
        }
    }

    /**
     *  启用地址超链接点击事件
     */
    public void hyperLinkClick(HyperLinkClickEvent event){
        String fieldName = event.getFieldName();
        // Other link columns are ignored.
        if ("addnumber".equals(fieldName)){
            // The address id is read from the model's addid value and the address form opens in
            // edit mode on it.
            Object addressid = getModel().getValue("addid");

            BillShowParameter formShowParameter = null;
            formShowParameter = FormShowParameterUtil.createFormShowParameter("bd_address", addressid, ResManager.loadKDString("地址","SupplierAddressFormPlugin_1", "bd-master-formplugin"), ShowType.Modal, OperationStatus.EDIT);
            // Closing the address form calls back with the tag "supplieraddress".
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "supplieraddress"));
            formShowParameter.setCustomParam("isSupplier", Boolean.TRUE);
            formShowParameter.setCustomParam("isCustomer", Boolean.FALSE);
            // Assumes the supplier has a primary key; the address form receives it as text.
            formShowParameter.setCustomParam("supplierid", getModel().getDataEntity().getPkValue().toString());
            getView().showForm(formShowParameter);
        }
    }

    /**
     * 导入增加数据校验
     */
    @Override
    public void initImportData(InitImportDataEventArgs e){
        super.initImportData(e);
        List<Map<String, Object>> datas = e.getSourceDataList();
        // Rows are checked one by one; a failed check adds a cancel message for that row rather
        // than stopping the import.
        for (int row = 0; row < datas.size(); row ++){
            List<?> linkmans = (List<?>) datas.get(row).get("entry_linkman");
            Map<String, Long> fbilladdress = (Map<String, Long>) datas.get(row).get("billaddress");
            // String.valueOf turns a missing key into the text "null", so the checks below test
            // for both "null" and empty. Example: a row with no id gets id "null" and takes the
            // number-and-organization path.
            String id = String.valueOf(datas.get(row).get("id"));
            String number = String.valueOf(datas.get(row).get("number"));
            Map<String,Object> creatOrg = (Map<String, Object>) datas.get(row).get("createorg");
            if(fbilladdress != null){
                // Without an id, the supplier must be found through the creating organization
                // number plus the supplier number before its addresses can be searched.
                if ("null".equals(id) || StringUtils.isEmpty(id)){//id 为空时，根据创建组织和数据编码校验开票地址有效性
                    if(!StringUtils.isEmpty(number) && creatOrg != null && creatOrg.size()>0 ){
                        String orgnumber = String.valueOf(creatOrg.get("number"));
                        if(!"null".equals(orgnumber) && !StringUtils.isEmpty(orgnumber)){
                            // Organization, supplier and address are each loaded through the cache
                            // with exact-match filters on number or key.
                            DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", new QFilter[]{new QFilter("number", "=", orgnumber)});
                            if(org != null){
                                DynamicObject supplier = BusinessDataServiceHelper.loadSingleFromCache("bd_supplier", new QFilter[]{new QFilter("number", "=", number), new QFilter("createorg", "=", org.getPkValue())});
                                if(supplier != null){//根据供应商id和地址编号校验有效性
                                    // The address must belong to the resolved supplier and carry
                                    // the imported address number.
                                    DynamicObject address = BusinessDataServiceHelper.loadSingleFromCache("bd_address", new QFilter[]{new QFilter("supplierid", "=", supplier.getPkValue().toString()), new QFilter("number", "=", fbilladdress.get("number")) });
                                    if(address == null){
                                        // The continue skips the linkman checks for this row, so a
                                        // failed bill address yields one message for the row with
                                        // entry index 0.
                                        e.addCancelMessage(row, 0,0, ResManager.loadKDString("输入的开票地址信息不存在。", "SupplierFormPlugin_5", "bd-master-formplugin"));
                                        continue;
                                    }else {
                                        // On success the address key is written back into the
                                        // imported map, so the import binds the bill address by
                                        // id.
                                        fbilladdress.put("id", Long.valueOf(address.getPkValue().toString()));
                                        datas.get(row).put("billaddress", fbilladdress);
                                    }
                                }else {
                                    e.addCancelMessage(row, 0,0, ResManager.loadKDString("供应商数据不存在。", "SupplierFormPlugin_4", "bd-master-formplugin"));
                                    continue;
                                }
                            }else {
                                e.addCancelMessage(row, 0,0, ResManager.loadKDString("供应商创建组织不存在。", "SupplierFormPlugin_3", "bd-master-formplugin"));
                                continue;
                            }
                        }else {
                            e.addCancelMessage(row, 0,0, ResManager.loadKDString("创建组织不能为空。", "SupplierFormPlugin_2", "bd-master-formplugin"));
                            continue;
                        }
                    }else {
                        e.addCancelMessage(row, 0,0, ResManager.loadKDString("供应商内码或供应商创建组织与供应商编码不能同时为空。", "SupplierFormPlugin_1", "bd-master-formplugin"));
                        continue;
                    }
                }else {//id不为空时，根据供应商id和地址编号校验开票地址有效性
                    // With an id present, the id itself is used as the supplier filter and no
                    // organization or supplier lookup takes place.
                    DynamicObject address = BusinessDataServiceHelper.loadSingleFromCache("bd_address", new QFilter[]{new QFilter("supplierid", "=", id), new QFilter("number", "=", fbilladdress.get("number")) });
                    if(address == null){
                        e.addCancelMessage(row, 0,0, ResManager.loadKDString("输入的开票地址信息不存在。", "SupplierFormPlugin_5", "bd-master-formplugin"));
                        continue;
                    }else {
                        fbilladdress.put("id", Long.valueOf(address.getPkValue().toString()));
                        datas.get(row).put("billaddress", fbilladdress);
                    }
                }
            }
            // Linkman failures do not skip the row; each linkman gets its own message at entry
            // index i. Example: row 3 with two linkmans whose addresses are unknown gives messages
            // at (3,0) and (3,1).
            if(linkmans != null) {
                if (linkmans.size() > 0) {
                    for (int i = 0; i < linkmans.size(); i++) {
                        Map<String, Object> lk = (Map<String, Object>) linkmans.get(i);
                        Map<String, Long> associatedaddress = (Map<String, Long>) lk.get("associatedaddress");
                        if (associatedaddress != null) {
                            // The same resolution as for the bill address is repeated for each
                            // linkman, so every lookup runs again per entry.
                            if ("null".equals(id) || StringUtils.isEmpty(id)) {//id 为空时，根据创建组织和数据编码校验关联地址有效性
                                if(!StringUtils.isEmpty(number) && creatOrg != null && creatOrg.size()>0){
                                    String orgnumber = String.valueOf(creatOrg.get("number"));
                                    if (!"null".equals(orgnumber) && !StringUtils.isEmpty(orgnumber)) {
                                        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", new QFilter[]{new QFilter("number", "=", orgnumber)});
                                        if (org != null) {
                                            DynamicObject supplier = BusinessDataServiceHelper.loadSingleFromCache("bd_supplier", new QFilter[]{new QFilter("number", "=", number),new QFilter("createorg", "=", org.getPkValue())});
                                            if (supplier != null) {
                                                DynamicObject address = BusinessDataServiceHelper.loadSingleFromCache("bd_address", new QFilter[]{new QFilter("supplierid", "=", supplier.getPkValue().toString()), new QFilter("number", "=", associatedaddress.get("number")) });
                                                if (address == null) {
                                                    e.addCancelMessage(row, i, 0, ResManager.loadKDString("输入的关联地址信息不存在。", "SupplierFormPlugin_0", "bd-master-formplugin"));
                                                } else {
                                                    // The resolved key is written into the linkman's
                                                    // map, and the map is put back into the linkman row.
                                                    associatedaddress.put("id", Long.valueOf(address.getPkValue().toString()));
                                                    ((Map<String, Object>) linkmans.get(i)).put("associatedaddress", associatedaddress);
                                                }
                                            } else {
                                                e.addCancelMessage(row, i, 0, ResManager.loadKDString("供应商数据不存在。", "SupplierFormPlugin_4", "bd-master-formplugin"));
                                            }
                                        } else {
                                            e.addCancelMessage(row, i, 0, ResManager.loadKDString("供应商创建组织不存在。", "SupplierFormPlugin_3", "bd-master-formplugin"));
                                        }
                                    } else {
                                        e.addCancelMessage(row, i, 0, ResManager.loadKDString("创建组织不能为空。", "SupplierFormPlugin_2", "bd-master-formplugin"));
                                    }
                                }else {
                                    e.addCancelMessage(row, i, 0, ResManager.loadKDString("供应商内码或供应商创建组织与供应商编码不能同时为空。", "SupplierFormPlugin_1", "bd-master-formplugin"));
                                }
                            } else {//id 不为空时，根据供应商id和地址编号校验关联地址有效性
                                DynamicObject address = BusinessDataServiceHelper.loadSingleFromCache("bd_address", new QFilter[]{new QFilter("supplierid", "=", id), new QFilter("number", "=", associatedaddress.get("number")) });
                                if (address == null) {
                                    e.addCancelMessage(row, i, 0, ResManager.loadKDString("输入的关联地址信息不存在。", "SupplierFormPlugin_0", "bd-master-formplugin"));
                                } else {
                                    associatedaddress.put("id", Long.valueOf(address.getPkValue().toString()));
                                    ((Map<String, Object>) linkmans.get(i)).put("associatedaddress", associatedaddress);
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * tabselect事件,业务关系,转至默认
     */
    public void tabSelected(TabSelectEvent event) {
        super.tabSelected(event);
        String tabKey = event.getTabKey();
        // The business and invoice tabs refresh three supplier fields; the linkman tab reapplies
        // the delete-identity filter; other tabs do nothing extra.
        if (!"tabpageap_biz".equals(tabKey) && !"tabpageap_inv".equals(tabKey)) {
            if ("tabpageap_linkman".equals(tabKey)) {//联系人页签选中时，重新设置过滤条件
                addEntryGridFilter("entry_linkman", "deleteidentity");
            }
        } else {
            this.getView().updateView("invoicesupplierid");
            this.getView().updateView("receivingsupplierid");
            this.getView().updateView("deliversupplierid");
        }

    }

    /**
     * afterBindData数据绑定结束后，处理供应商业务信息
     */
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // Supplier business-information handling is left to BizInfoHelper once the base class has
        // bound the data.
        new BizInfoHelper().doSupplierAfterBindData(view, model);
    }

    /**
     * afterDoOperation保存提交后，重新设置状态
     */
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        String operation = afterDoOperationEventArgs.getOperateKey();
        if ("save".equals(operation) || "submit".equals(operation)) {
            // issuppcolla is locked after any save or submit, whether or not it succeeded.
            getView().setEnable(false, new String[]{"issuppcolla"});
            OperationResult result = afterDoOperationEventArgs.getOperationResult();
            // The internal-company fields are locked only after a successful operation.
            if (result.isSuccess()) {
                getView().setEnable(Boolean.FALSE, new String[]{"chkisinternalcompany"});
                getView().setEnable(Boolean.FALSE, new String[]{"internal_company"});
            }
            // The flag set by the change-internal-company operation is cleared on every save or
            // submit.
            getView().getPageCache().remove("internal_company");
        } else if ("changeinternal_company".equals(operation) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // String.valueOf keeps a null type from failing the comparison; it becomes "null" and
            // counts as not a person.
            String typeValue = String.valueOf(getModel().getValue("type"));
            // Person-type suppliers keep the internal-company fields unchanged; other types are
            // marked internal and unlocked.
            if (!PartnerType.PERSON.getValue().equals(typeValue)) {
                getModel().setValue("chkisinternalcompany", true);
                getView().setEnable(Boolean.TRUE, new String[]{"chkisinternalcompany"});
                getView().setEnable(Boolean.TRUE, new String[]{"internal_company"});
            }
            // The cache flag is set whenever the change succeeds, person type or not.
            getPageCache().put("internal_company", "true");
        } else if ("unaudit".equals(operation)) {
            // 反审核后，重新设置联系人分录过滤
            addEntryGridFilter("entry_linkman", "deleteidentity");
        }
        else if(SHOW_LINK_CUSTOMER_OPERATION.equals(operation)){
            // 关联客户页面操作
            showCustomerF7List();
        }
    }

    /**
     * afterCopyData赋值过程中，赋值后,设置默认值
     */
    public void afterCopyData(EventObject e){
        super.afterCopyData(e);
        DynamicObject entity = getModel().getDataEntity();
        //供应商状态设置为正常
        DynamicObject defaultSupSatus= BusinessDataServiceHelper.loadSingleFromCache(
                SupplierStatusConst.SUPPLIERSTATUS_NORMAL, "bd_supplierstatus");
        // A copied supplier always gets the status loaded under SUPPLIERSTATUS_NORMAL, whatever
        // the source record held.
        entity.set("supplier_status",defaultSupSatus);
    }

    /**
     * propertyChanged值改变后,处理关联改变
     */
    public void propertyChanged(PropertyChangedArgs event) {
        super.propertyChanged(event);

        ChangeData[] changeSet = event.getChangeSet();
        IDataEntityProperty property = event.getProperty();
        IDataModel model = this.getModel();

        IFormView view = this.getView();
        String propertyName = property.getName();
        if ("name".equals(propertyName)) {
            // Only the first change in the set is read; the old name goes to FillDataHelper.
            Object oldNameValue = changeSet[0].getOldValue();
            try {
                // Any exception is logged and swallowed, so a failed fill leaves the typed name in
                // place.
                FillDataHelper.input(view, model, propertyName, oldNameValue);
            } catch (Exception e) {
                log.error("加载供应商数据异常", e);
            }
        } else if ("type".equals(propertyName)) {
            typeChange(changeSet);
        } else if ("deleteidentity".equals(propertyName)) {
            Boolean newValue = (Boolean) changeSet[0].getNewValue();
            // Only a change to true reapplies the linkman filter; clearing the flag does nothing
            // here.
            if (newValue) {
                addEntryGridFilter("entry_linkman", "deleteidentity");
            }
        } else if ("chkisinternalcompany".equals(propertyName)) {
            Boolean newValue = (Boolean) changeSet[0].getNewValue();
            // Checking the box unlocks the internal company field; unchecking clears its value and
            // locks it. Either way the bank entry state is then recomputed.
            if (newValue) {
                getView().setEnable(Boolean.TRUE, new String[]{"internal_company"});
            } else {
                getModel().setValue("internal_company", null);
                getView().setEnable(Boolean.FALSE, new String[]{"internal_company"});
            }
            internalCompanyChageSetEntryBankEnable(newValue);
        } else if ("currency".equalsIgnoreCase(propertyName)) {
            // Case-insensitive match; the first change carries the row that changed.
            changeBankCurrency(changeSet[0]);
        }

    }

    /**
     * 分录中币种发生改变时，其国际银行的字段也只能是跟当前行保持一致
     */
    private void changeBankCurrency(ChangeData changeData) {

        int nowRow = getModel().getEntryCurrentRowIndex("entry_bank");
        int rowIndex = changeData.getRowIndex();
        // Example: the focused bank row is 0 and the currency changes on row 2, so row 2 takes row
        // 0's payee and bank values. If the change is on the focused row, nothing is copied.
        if (rowIndex != nowRow) {
            DynamicObject nowDyn = getModel().getEntryRowEntity("entry_bank", nowRow);
            DynamicObject nextDyn = getModel().getEntryRowEntity("entry_bank", rowIndex);
            // Nine payee and bank fields are copied from the focused row to the changed row,
            // overwriting what that row held.
            nextDyn.set("payeeadmindivision", nowDyn.get("payeeadmindivision"));
            nextDyn.set("payeeaddress", nowDyn.get("payeeaddress"));
            nextDyn.set("payeephone", nowDyn.get("payeephone"));
            nextDyn.set("bankaccounttype", nowDyn.get("bankaccounttype"));
            nextDyn.set("settlment", nowDyn.get("settlment"));
            nextDyn.set("commissionbearer", nowDyn.get("commissionbearer"));
            nextDyn.set("liquidationparam", nowDyn.get("liquidationparam"));
            nextDyn.set("agentbankaccount", nowDyn.get("agentbankaccount"));
            nextDyn.set("agentbank", nowDyn.get("agentbank"));
            // Only the changed row is redrawn, since the values were set directly on the entity.
            getView().updateView("entry_bank", rowIndex);
        }

    }

    /**
     * 类型改变时,员工清空
     */
    private void typeChange(ChangeData[] changeSet) {
        // String.valueOf turns a null old or new value into "null", which never equals the person
        // value.
        String oldTypeValue = String.valueOf(changeSet[0].getOldValue());
        String newTypeValue = String.valueOf(changeSet[0].getNewValue());
        // Switching to person locks and clears the internal-company fields, since a person cannot
        // be an internal company.
        if (PartnerType.PERSON.getValue().equals(newTypeValue)) {
            getView().setEnable(Boolean.FALSE, new String[]{"chkisinternalcompany"});
            getView().setEnable(Boolean.FALSE, new String[]{"internal_company"});
            getModel().setValue("chkisinternalcompany",Boolean.FALSE);
            getModel().setValue("internal_company", null);
        }
        // Independent of the check above: leaving person unlocks the check box and clears
        // employee. If old and new are both person, both blocks run and the check box ends up
        // enabled.
        if (PartnerType.PERSON.getValue().equals(oldTypeValue)) {
            getView().setEnable(Boolean.TRUE, new String[]{"chkisinternalcompany"});
            getModel().setValue("employee", null);
        }
    }

    /**
     * 根据内部往来单位设置供应商银行分录是否可编辑
     */
    protected void internalCompanyChageSetEntryBankEnable(Boolean chkIsInternalCompany) {
        // Bank entry locking applies only when the creating organization is an internal accounting
        // source; with no creating organization the method returns at once.
        DynamicObject createOrg = (DynamicObject) getModel().getValue("createorg");
        // 内部往来客户、供应商处理只针对的是内部组织创建，所以外部创建请直接跳过
        boolean internalAccSource = false;
        if (createOrg != null) {
            // Assumes the organization key is a Long.
            Long orgPkValue = (Long) createOrg.getPkValue();
            internalAccSource = BizInfoHelper.isInternalAccSource(orgPkValue);
        }
        if (!internalAccSource) {
            return;
        }
        // An internal company locks the bank grid and its add and delete buttons.
        if (chkIsInternalCompany) {
            setBankEntryEnable(false);
        } else {
            //非主实体不在此处处理
            Long masterid = (Long) getModel().getValue("masterid");
            Long pkValue = (Long) getModel().getDataEntity().getPkValue();
            // Example: pk 200 with masterid 100 means this record is not the master, so the
            // master's field rules apply. masterid 0 or 200 goes to the else branch and unlocks
            // the whole bank entry.
            if (!pkValue.equals(masterid) && !masterid.equals(0L)) {
                // The control strategy is read for the organization that created the master
                // record, not this one.
                DynamicObject masterCreateOrg = QueryServiceHelper.queryOne("bd_supplier", "createorg", new QFilter[]{new QFilter("id", "=", masterid)});
                if (masterCreateOrg == null) {
                    return;
                }
                // 获取用户策略，基础资料-字段过滤[基础资料]
                BaseDataFieldRuleDTO dataFieldRuleDTO = new CtrlStrategyConfigService().getFieldRule("bd_supplier", masterCreateOrg.getLong("createorg"));
                // With no rule or an empty update map, the method returns and leaves the bank
                // entry as it was.
                if (dataFieldRuleDTO == null || dataFieldRuleDTO.getUpdate() == null || dataFieldRuleDTO.getUpdate().isEmpty()) {
                    return;
                }
                Map<String, Boolean> updateableConfig = dataFieldRuleDTO.getUpdate();
                Boolean bankEnable = updateableConfig.get("entry_bank");
                // The whole entry is unlocked first; if the rule allows updating entry_bank,
                // nothing more is needed.
                setBankEntryEnable(true);
                if (null != bankEnable && bankEnable) {
                    return;
                }

                DynamicObjectCollection banks = getModel().getEntryEntity("entry_bank");
                EntryGrid bankEntryGrid = getControl("entry_bank");
                List<FieldEdit> fieldEdits = bankEntryGrid.getFieldEdits();

                // 用户策略，字段编码带上前缀entry_bank
                if (null != banks && !banks.isEmpty()) {
                    for (int i = 0; i < banks.size(); i++) {
                        for (FieldEdit fieldEdit : fieldEdits) {
                            String fieldKey = "entry_bank." + fieldEdit.getFieldKey();
                            // Keys carry the "entry_bank." prefix, and a field missing from the
                            // map counts as editable. Example: no rule for "entry_bank.payeephone"
                            // leaves that cell enabled on every row.
                            boolean enable = updateableConfig.getOrDefault(fieldKey, true);
                            // Applied per row and per field, so every cell of every existing bank
                            // row gets its own setting.
                            fieldEdit.setEnable(fieldKey, enable, i);
                        }
                    }
                }
            } else {
                setBankEntryEnable(true);
            }
        }
    }

    /**
     * 设置银行信息分录行是否可以填写
     */
    protected void setBankEntryEnable(boolean enable) {
        // The grid and its delete and new buttons always change together.
        getView().setEnable(enable, new String[]{"entry_bank"});
        getView().setEnable(enable, new String[]{"deleteentry_bank"});
        getView().setEnable(enable, new String[]{"newentry_bank"});
    }

    /**
     * 关联客户功能 列表页
     */
    private void showCustomerF7List() {
        IFormView view = this.getView();
        //显示关联客户弹出框
        ListShowParameter listShowParameter = new ListShowParameter();
        // Customers are shown in the base-data tree list form as a lookup.
        listShowParameter.setBillFormId("bd_customer");
        listShowParameter.setFormId( "bos_basedatatreelistf7" );
        listShowParameter.setLookUp(true);
        listShowParameter.setShowTitle(false);
        // Single selection matches the close callback, which reads only the first selected row.
        listShowParameter.setMultiSelect(false);
        listShowParameter.setShowFilter(false);
        listShowParameter.setShowClose(true);
        listShowParameter.setMustInput(true);
        listShowParameter.setShowApproved(true);
        listShowParameter.setShowUsed(true);
        listShowParameter.setHasRight(true);
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The picker opens modally in the sub main tab, and its close returns
        // LINK_CUSTOMER_CLOSE_TAG as the action id.
        listShowParameter.getOpenStyle().setTargetKey("_submaintab_");
        listShowParameter.setCloseCallBack(new CloseCallBack(this, LINK_CUSTOMER_CLOSE_TAG ));
        //设置过滤条件：已启用且已审核，并按创建组织过滤

        DynamicObject createOrg = (DynamicObject) this.getModel().getValue("createorg");
        // Only customers with enable "1" and status "C" are offered.
        QFilter qfilter = new QFilter("enable", "=", "1").and(new QFilter("status", "=", "C"));


        if (createOrg != null) {
            Long orgPkValue = (Long) createOrg.getPkValue();
            // The base-data filter for bd_customer and the creating organization is and-ed in;
            // with no creating organization only the enable and status filter applies.
            QFilter orgfilter = BaseDataServiceHelper.getBaseDataFilter("bd_customer", orgPkValue);
            qfilter.and(orgfilter);
        }

        // The filter is added to the list parameter's existing filters rather than replacing them.
        listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
        view.showForm(listShowParameter);

    }

    /**
     * 关联客户页面关闭回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object returnData = closedCallBackEvent.getReturnData();
        String actionId = closedCallBackEvent.getActionId();
        // Other action ids are left to the base class.
        if (LINK_CUSTOMER_CLOSE_TAG.equals(actionId)) {//关联客户
            if (returnData instanceof ListSelectedRowCollection) {
                ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection) returnData;
                // Only the first selected row is used; its key is cast to Long and linked through
                // MasterDataHelper.
                ListSelectedRow row =  listSelectedRowCollection.get(0);
                Long customerId =  (Long)row.getPrimaryKeyValue();
                MasterDataHelper.linkGenerateCustomerOrSupplier(customerId,"bd_customer",getView(),getModel());
            }
            // The operation log is written whenever the link-customer callback arrives, even if no
            // customer was returned.
            try(TraceSpan span = Tracer.create("SupplierFormPlugin", "saveOperLog")) {
                MasterDataHelper.saveOperLog("bd_supplier", ResManager.loadKDString("关联客户", "SupplierFormPlugin_6", "bd-master-formplugin"),
                        ResManager.loadKDString("关联客户完成。", "SupplierFormPlugin_7", "bd-master-formplugin"));
            }

        }


    }
}
