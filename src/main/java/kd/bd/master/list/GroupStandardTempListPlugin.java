/*
 * Abstract list plugin that limits the createorg F7 to the control units of the master entity's
 * control view, on top of the organization caching it inherits. Subclasses supply the entity
 * number.
 */
package kd.bd.master.list;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 分类标准列表插件基类，过滤面板选择的业务组织由 CreateOrgListPlugin 缓存
 */
public abstract class GroupStandardTempListPlugin extends CreateOrgListPlugin implements BeforeF7SelectListener {

    private static final String PROP_CREATEORG = "createorg";

    /**
     * 获取实体编码
     */
    protected abstract String getMasterEntityNumber();

    /**
     * 过滤面板的业务组织只能选主数据管控视图中的管控单元
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // The control view is looked up for every F7 event; when the entity has none, the F7 is
        // left unfiltered.
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(getMasterEntityNumber());
        if (PROP_CREATEORG.equals(event.getProperty().getName()) && ctrlView != null) {
            QFilter filter = new QFilter("structure.view.id", "=", ctrlView.getLong("id"));
            filter.and(new QFilter("structure.isctrlunit", "=", Boolean.TRUE));
            event.addCustomQFilter(filter);
        }
    }
}
