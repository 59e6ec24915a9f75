/*
 * After each filter search, stores the id chosen in the createorg filter as text under the page
 * cache key createOrg, or removes the key when nothing is chosen.
 */
package kd.bd.master.list;

import java.util.EventObject;

import kd.bd.master.util.GroupStandardUtils;
import kd.bos.filter.FilterContainer;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 列表插件：缓存过滤面板中选择的业务组织（createorg）到页面缓存 createOrg，未选时清除
 */
public class CreateOrgListPlugin extends AbstractListPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        FilterContainer filterContainer = this.getControl("filtercontainerap");
        filterContainer.addAfterSearchClickListener(evt -> {
            Long orgId = GroupStandardUtils.getDataByType(evt.getFilterValue("createorg"));
            // getDataByType returns 0L for an empty filter value; the unboxed comparison treats
            // this as no selection.
            if (orgId == 0L) {
                getPageCache().remove("createOrg");
            } else {
                getPageCache().put("createOrg", String.valueOf(orgId));
            }
        });
    }
}
