// Stand-in for the kd.bos platform: an open list form.
package kd.bos.mvc.list;

import kd.bos.mvc.FormView;

public abstract class AbstractListView extends FormView {

    public String getBillFormId() { throw new UnsupportedOperationException(); }

    public String getEntityTypeId() { throw new UnsupportedOperationException(); }
}
