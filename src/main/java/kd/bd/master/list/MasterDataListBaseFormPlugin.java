/*
 * Abstract base for master-data list plugins. After each filter search it caches the chosen useorg
 * filter value under both the createOrg and useOrg page cache keys, and after data binding it
 * fills the classification-standard combo. Subclasses give the entity number, which is also the
 * prefix of the standard entity, e.g. a type of bd_material queries bd_materialgroupstandard.
 */
package kd.bd.master.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bd.master.util.GroupStandardUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.SearchClickEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 主数据列表插件基类
 */
public abstract class MasterDataListBaseFormPlugin extends AbstractListPlugin {

    /** 过滤面板的业务组织字段 */
    private static final String FILTER_BIZORG = "useorg";
    private static final String CMB_STANDARD = "cmbstandardlst";

    /**
     * 列表的实体编码
     */
    protected abstract String getType();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        FilterContainer filterContainer = this.getControl("filtercontainerap");
        filterContainer.addAfterSearchClickListener(this::keepBizOrg);
    }

    /**
     * 缓存过滤面板中选择的业务组织，未选时清除
     */
    private void keepBizOrg(SearchClickEvent e) {
        Long orgId = GroupStandardUtils.getDataByType(e.getFilterValue(FILTER_BIZORG));
        // Both keys always hold the same value, or are both removed when no organization is
        // chosen.
        for (String key : new String[]{"createOrg", "useOrg"}) {
            if (orgId == 0L) {
                getPageCache().remove(key);
            } else {
                getPageCache().put(key, String.valueOf(orgId));
            }
        }
    }

    /**
     * 分类标准下拉：列出实体的分类标准，默认第一个
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        List<ComboItem> items = new ArrayList<>();
        // The empty filter array lists every standard of the entity; each combo item's value is
        // the id as text.
        for (DynamicObject standard : QueryServiceHelper.query(getType() + "groupstandard", "id,name", new QFilter[0])) {
            items.add(new ComboItem(new LocaleString(standard.getString("name")), standard.getString("id")));
        }
        ComboEdit combo = this.getControl(CMB_STANDARD);
        combo.setComboItems(items);
        // A value already chosen is kept on later binds; only an empty combo gets the first item,
        // and with no standards it stays empty.
        if (getModel().getValue(CMB_STANDARD) == null && !items.isEmpty()) {
            getModel().setValue(CMB_STANDARD, items.get(0).getValue());
        }
    }
}
