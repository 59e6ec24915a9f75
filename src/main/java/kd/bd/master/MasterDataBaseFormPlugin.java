/*
 * Acts as the shared base for customer and supplier form plugins. Subclasses supply the entity
 * number through `getType`, which the close callback passes to `AddressHelper` to rebuild the
 * address entry. The F7 and hyperlink listeners are empty so subclasses can handle only the fields
 * they need. `addEntryGridFilter` hides the entry rows whose flag field is ticked.
 */
package kd.bd.master;

import java.util.ArrayList;
import java.util.List;

import kd.bd.master.helper.AddressHelper;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.HyperLinkClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

/**
 * 主数据（客户、供应商）表单插件基类
 */
public abstract class MasterDataBaseFormPlugin extends AbstractBillPlugIn
        implements BeforeF7SelectListener, HyperLinkClickListener {

    /**
     * 实体编码，如 bd_customer、bd_supplier
     */
    public abstract String getType();

    /**
     * F7 过滤由子类按字段设置
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
    }

    /**
     * 超链接由子类按字段处理
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
    }

    /**
     * 地址界面关闭后刷新地址分录
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // These action ids are the ones `AddressHelper.addressOperate` attaches to the modal
        // address form, so only closing that form refreshes the list; other callbacks still reach
        // the superclass first.
        if ("customeraddress".equals(e.getActionId()) || "supplieraddress".equals(e.getActionId())) {
            AddressHelper.refreshAddress(getModel(), getView(), getType());
        }
    }

    /**
     * 按标识字段过滤分录行：隐藏标识字段勾选的行
     *
     * @param entryKey 分录标识
     * @param fieldKey 过滤用的标识字段
     */
    protected void addEntryGridFilter(String entryKey, String fieldKey) {
        // Hidden rows are identified by their position in the entry collection, so the model's row
        // order must match the grid. With flags [false, true, true], rows 1 and 2 are hidden.
        List<Integer> hidden = new ArrayList<>();
        DynamicObjectCollection rows = getModel().getEntryEntity(entryKey);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getBoolean(fieldKey)) {
                hidden.add(i);
            }
        }
        EntryGrid grid = getControl(entryKey);
        grid.hideRows(hidden);
    }
}
