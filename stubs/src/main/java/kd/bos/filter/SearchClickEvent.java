// Stand-in for the kd.bos platform: the search of a filter panel, with the values the user set in it.
package kd.bos.filter;

import java.util.EventObject;
import java.util.Map;

public class SearchClickEvent extends EventObject {
    private final Map<String, Object> filterValues;

    public SearchClickEvent(Object source, Map<String, Object> filterValues) {
        super(source);
        this.filterValues = filterValues;
    }

    /** Field key to the value set in the panel (e.g. "createorg" to an org id). */
    public Map<String, Object> getFilterValues() {
        return filterValues;
    }

    public Object getFilterValue(String key) {
        return filterValues.get(key);
    }
}
