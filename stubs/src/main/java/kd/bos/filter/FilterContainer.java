// Stand-in for the kd.bos platform: the filter panel of a list.
package kd.bos.filter;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class FilterContainer extends Control {

    public void addAfterSearchClickListener(SearchClickListener listener) {
        listen(SearchClickListener.class, listener);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listen(BeforeF7SelectListener.class, listener);
    }

    public void setTitle(LocaleString title) {
        view().record("title", getKey(), title);
    }
}
