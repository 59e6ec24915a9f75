// Stand-in for the kd.bos platform: the filter panel of a list.
package kd.bos.filter;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class FilterContainer extends Control {

    public void addAfterSearchClickListener(SearchClickListener listener) { throw new UnsupportedOperationException(); }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) { throw new UnsupportedOperationException(); }

    public void setTitle(LocaleString title) { throw new UnsupportedOperationException(); }
}
