/*
 * Runs the address toolbar of customer and supplier forms. New opens the address form modally with
 * the owner id and a callback action. Delete removes the address in the current row. Both require
 * the master data to be saved first. `refreshAddress` rebuilds the address entry from the address
 * records that point at this owner; the delete path calls it directly, and
 * `MasterDataBaseFormPlugin` calls it when the modal form closes.
 */
package kd.bd.master.helper;

import kd.bd.master.util.FormShowParameterUtil;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 地址页签操作
 */
public class AddressHelper {

    private static final String ENTRY = "entry_address";

    /**
     * 执行地址工具栏操作：newaddress 新增地址，deleteaddress 删除当前行地址
     *
     * @param operationKey 操作标识
     * @param plugin       发起操作的插件
     * @param model        数据模型
     * @param view         视图
     * @param entityNumber 实体编码
     */
    public static void addressOperate(String operationKey, AbstractFormPlugin plugin, IDataModel model, IFormView view,
            String entityNumber) {
        // Any other operation key returns here, so callers can pass every toolbar key through.
        if (!"newaddress".equals(operationKey) && !"deleteaddress".equals(operationKey)) {
            return;
        }
        boolean customer = "bd_customer".equals(entityNumber);
        // The check comes before either branch because both the owner parameter and the refresh
        // need the primary key.
        if (!MasterDataHelper.checkMasterDataExit(model, entityNumber)) {
            throw new KDBizException(customer
                    ? ResManager.loadKDString("请先保存客户。", "AddressHelper_0", "bd-master-formplugin")
                    : ResManager.loadKDString("请先保存供应商。", "AddressHelper_1", "bd-master-formplugin"));
        }
        if ("newaddress".equals(operationKey)) {
            BillShowParameter parameter = FormShowParameterUtil.createFormShowParameter("bd_address", null,
                    ResManager.loadKDString("地址", "AddressHelper_2", "bd-master-formplugin"), ShowType.Modal,
                    OperationStatus.ADDNEW);
            // The action id tells `closedCallBack` to refresh; the owner id travels as text under
            // `customerid` or `supplierid` and is parsed back by `AddressFormPlugin`.
            parameter.setCloseCallBack(new CloseCallBack(plugin, customer ? "customeraddress" : "supplieraddress"));
            parameter.setCustomParam("isSupplier", !customer);
            parameter.setCustomParam("isCustomer", customer);
            parameter.setCustomParam(ownerField(entityNumber), model.getDataEntity().getPkValue().toString());
            view.showForm(parameter);
            return;
        }
        // With an empty entry nothing is read; otherwise `addid` comes from the focused row, and
        // an id with no stored address also ends in the error below.
        Object addressId = model.getEntryEntity(ENTRY).isEmpty() ? null : model.getValue("addid");
        DynamicObject address = addressId == null ? null : BusinessDataServiceHelper.loadSingle(addressId, "bd_address");
        if (address == null) {
            throw new KDBizException(ResManager.loadKDString("请选择要删除的地址。", "AddressHelper_3",
                    "bd-master-formplugin"));
        }
        // Deletion goes through the standard delete operation of `bd_address`, and the entry is
        // then rebuilt from what remains.
        OperationServiceHelper.executeOperate("delete", "bd_address", new DynamicObject[]{address}, null);
        refreshAddress(model, view, entityNumber);
    }

    /**
     * 按地址资料刷新地址分录
     */
    public static void refreshAddress(IDataModel model, IFormView view, String entityNumber) {
        DynamicObjectCollection rows = model.getEntryEntity(ENTRY);
        // Rows are cleared and rebuilt rather than merged, so the entry always mirrors the stored
        // addresses.
        rows.clear();
        QFilter owner = new QFilter(ownerField(entityNumber), "=", model.getDataEntity().getPkValue());
        for (DynamicObject address : QueryServiceHelper.query("bd_address", "id, number", new QFilter[]{owner})) {
            DynamicObject row = rows.addNew();
            row.set("addnumber", address.getString("number"));
            row.set("addid", address.getLong("id"));
        }
        view.updateView(ENTRY);
    }

    private static String ownerField(String entityNumber) {
        // Every entity other than `bd_customer` is treated as a supplier.
        return "bd_customer".equals(entityNumber) ? "customerid" : "supplierid";
    }
}
