// Stand-in for the kd.bos platform: an open list form, with its tree if it has one.
package kd.bos.mvc.list;

import kd.bos.list.ITreeListView;

public class ListView extends AbstractListView {

    public ITreeListView getTreeListView() { throw new UnsupportedOperationException(); }
}
