// Stand-in for the kd.bos platform: the grid of a list: the rows of its entity through its filters, and the selection.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.form.control.Control;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.events.CreateListDataProviderArgs;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Meta;

/**
 * Loading (on binding and refresh): setFilter on the listeners (their custom filters start as the list's own filter
 * parameter and become it; they join the list form's show filters), createListDataProvider on the listeners (a ListDataProvider when none
 * is given), then the provider's getData and getRealCount. The columns are "id" and the entity's header fields
 * except mulrefs.
 */
public class BillList extends Control {
    private String billFormId;
    private ListFilterParameter showFilter;
    private final FilterParameter filterParameter = new FilterParameter();
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private DynamicObjectCollection data;
    private int count;
    private List<IListColumn> columns;

    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.addAll(selected);
        return rows;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void addCreateListDataProviderListener(CreateListDataProviderListener listener) {
        listen(CreateListDataProviderListener.class, listener);
    }

    public void addSetFilterListener(SetFilterListener listener) {
        listen(SetFilterListener.class, listener);
    }

    public void clearSelection() {
        selected.clear();
    }

    public void clearEntryState() {
    }

    public void clearData() {
        data = null;
        count = 0;
        view().print("list " + getKey() + " cleared");
    }

    public void refresh() {
        bind();
    }

    public FilterParameter getFilterParameter() {
        return filterParameter;
    }

    /** Host hook: the filters of the list form's show parameter. */
    public void setShowFilter(ListFilterParameter showFilter) {
        this.showFilter = showFilter;
    }

    /** Host hook: the columns of the list, one per header field. */
    public List<IListColumn> getColumns() {
        if (columns == null) {
            columns = new ArrayList<>();
            Meta.def(billFormId).fields.forEach((field, type) -> {
                if (!"mulref".equals(Meta.kind(type))) {
                    columns.add(new Column(field));
                }
            });
        }
        return columns;
    }

    /** Host hook: loads the rows. */
    public void bind() {
        if (billFormId == null) {
            return;
        }
        SetFilterEvent e = new SetFilterEvent(this);
        e.getCustomQFilters().addAll(filterParameter.getQFilters());
        listeners(SetFilterListener.class).forEach(l -> l.setFilter(e));
        filterParameter.getQFilters().clear();
        filterParameter.getQFilters().addAll(e.getCustomQFilters());
        List<QFilter> filters = new ArrayList<>(filterParameter.getQFilters());
        if (showFilter != null) {
            filters.add(showFilter.getFilter());
            filters.addAll(showFilter.getQFilters());
        }
        filters.removeIf(Objects::isNull);
        CreateListDataProviderArgs args = new CreateListDataProviderArgs(this);
        listeners(CreateListDataProviderListener.class).forEach(l -> l.createListDataProvider(args));
        IListDataProvider provider = args.getListDataProvider() == null ? new ListDataProvider() : args.getListDataProvider();
        String select = "id" + getColumns().stream().map(c -> "," + ((Column) c).key).collect(Collectors.joining());
        if (provider instanceof ListDataProvider) {
            ((ListDataProvider) provider).setQueryBuilder(new QueryBuilder(billFormId, select, filters.toArray(new QFilter[0])));
        }
        data = provider.getData(0, -1);
        count = provider.getRealCount();
        view().print("list " + getKey() + ": " + data.size() + " rows " + ids());
    }

    /** The loaded rows (flat: "id" and the columns; a ref column holds its id); empty before loading. */
    public List<DynamicObject> getData() {
        return data == null ? List.of() : data;
    }

    /** The ids of the loaded rows. */
    public List<Object> ids() {
        return getData().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    /** The count the provider reported. */
    public int getCount() {
        return count;
    }

    /** Host hook: the user selects a row, and with entryPk one of its entry rows. */
    public void select(Object pk, Object entryPk) {
        Object id = pk instanceof Number ? ((Number) pk).longValue() : pk;
        DynamicObject row = getData().stream().filter(r -> id.equals(r.getPkValue())).findFirst().orElse(null);
        Map<String, String> fields = Meta.def(billFormId).fields;
        String select = "id" + (fields.containsKey("number") ? ",number" : "") + (fields.containsKey("name") ? ",name" : "");
        if (row == null) {
            row = QueryServiceHelper.queryOne(billFormId, select, new QFilter[]{new QFilter("id", "=", id)});
        }
        selected.add(new ListSelectedRow(id, entryPk, text(row, "number"), text(row, "name")));
    }

    private static String text(DynamicObject row, String field) {
        return row != null && row.containsProperty(field) ? row.getString(field) : null;
    }

    /** A column of the list. */
    public static final class Column implements IListColumn {
        private final String key;
        private boolean hyperlink = true;

        Column(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }

        @Override
        public void setHyperlink(boolean hyperlink) {
            this.hyperlink = hyperlink;
        }

        public boolean isHyperlink() {
            return hyperlink;
        }
    }
}
