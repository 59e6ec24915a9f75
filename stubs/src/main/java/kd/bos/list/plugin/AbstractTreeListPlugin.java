// Stand-in for the kd.bos platform: base of tree list plug-ins: the search callback, which does nothing unless overridden.
package kd.bos.list.plugin;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin implements SearchEnterListener {

    @Override
    public void search(SearchEnterEvent e) {
    }
}
