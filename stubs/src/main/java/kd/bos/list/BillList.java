// Stand-in for the kd.bos platform: the grid of a list form.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.events.CreateListDataProviderListener;

public class BillList extends Control {

    public ListSelectedRowCollection getSelectedRows() { throw new UnsupportedOperationException(); }

    public void setBillFormId(String billFormId) { throw new UnsupportedOperationException(); }

    public void addCreateListDataProviderListener(CreateListDataProviderListener listener) { throw new UnsupportedOperationException(); }

    public void addSetFilterListener(SetFilterListener listener) { throw new UnsupportedOperationException(); }

    public void clearSelection() { throw new UnsupportedOperationException(); }

    public void clearEntryState() { throw new UnsupportedOperationException(); }

    public void clearData() { throw new UnsupportedOperationException(); }

    public void refresh() { throw new UnsupportedOperationException(); }

    public FilterParameter getFilterParameter() { throw new UnsupportedOperationException(); }
}
