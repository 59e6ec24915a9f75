package kd.bd.master;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.control.events.HyperLinkClickListener;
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

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        throw new UnsupportedOperationException();
    }

    /**
     * 按标识字段过滤分录行
     *
     * @param entryKey 分录标识
     * @param fieldKey 过滤用的标识字段
     */
    protected void addEntryGridFilter(String entryKey, String fieldKey) {
        throw new UnsupportedOperationException();
    }
}
