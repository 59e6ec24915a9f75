// Stand-in for the kd.bos platform: list state kept in the page cache.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.IPageCache;

public class ListCache {

    public ListCache(IPageCache pageCache) {
    }

    public ListCache(IPageCache pageCache, String filterContainerKey) {
    }

    public FilterParameter getTreeListFilterParameter() { throw new UnsupportedOperationException(); }

    public void setTreeListFilterParameter(FilterParameter parameter) { throw new UnsupportedOperationException(); }

    public void setFilterContainerTitle(LocaleString title) { throw new UnsupportedOperationException(); }
}
