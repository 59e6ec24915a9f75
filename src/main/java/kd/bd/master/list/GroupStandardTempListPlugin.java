package kd.bd.master.list;

import java.util.EventObject;

import kd.bd.master.util.GroupStandardUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.FilterContainer;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 分类标准列表插件基类
 */
public abstract class GroupStandardTempListPlugin extends AbstractListPlugin implements BeforeF7SelectListener {

    private static final String PROP_CREATEORG = "createorg";

    /**
     * 获取实体编码
     */
    protected abstract String getMasterEntityNumber();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        FilterContainer filterContainer = this.getControl("filtercontainerap");
        filterContainer.addAfterSearchClickListener(evt -> {
            // 缓存过滤面板中选择的业务组织，未选时清除
            Long orgId = GroupStandardUtils.getDataByType(evt.getFilterValue(PROP_CREATEORG));
            if (orgId == 0L) {
                getPageCache().remove("createOrg");
            } else {
                getPageCache().put("createOrg", String.valueOf(orgId));
            }
        });
    }

    /**
     * 过滤面板的业务组织只能选主数据管控视图中的管控单元
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(getMasterEntityNumber());
        if (PROP_CREATEORG.equals(event.getProperty().getName()) && ctrlView != null) {
            QFilter filter = new QFilter("structure.view.id", "=", ctrlView.getLong("id"));
            filter.and(new QFilter("structure.isctrlunit", "=", Boolean.TRUE));
            event.addCustomQFilter(filter);
        }
    }
}
