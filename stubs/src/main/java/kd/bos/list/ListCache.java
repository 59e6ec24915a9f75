// Stand-in for the kd.bos platform: list state kept with a page: the tree filter and the filter panel's title.
package kd.bos.list;

import java.util.Map;
import java.util.WeakHashMap;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.IPageCache;

public class ListCache {
    private static final Map<IPageCache, FilterParameter> TREE_FILTERS = new WeakHashMap<>();
    private final IPageCache pageCache;
    private final String filterContainerKey;

    public ListCache(IPageCache pageCache) {
        this(pageCache, "filtercontainerap");
    }

    public ListCache(IPageCache pageCache, String filterContainerKey) {
        this.pageCache = pageCache;
        this.filterContainerKey = filterContainerKey;
    }

    public FilterParameter getTreeListFilterParameter() {
        return TREE_FILTERS.computeIfAbsent(pageCache, k -> new FilterParameter());
    }

    public void setTreeListFilterParameter(FilterParameter parameter) {
        TREE_FILTERS.put(pageCache, parameter);
    }

    /** Kept in the page cache as "<filter container>_title". */
    public void setFilterContainerTitle(LocaleString title) {
        pageCache.put(filterContainerKey + "_title", title.getLocaleValue());
    }
}
