// Stand-in for the kd.bos platform: the tree part of a tree list.
package kd.bos.list;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.TreeView;

public interface ITreeListView {

    ITreeModel getTreeModel();

    void refreshTreeNode(String nodeId, Boolean expand);

    TreeView getTreeView();
}
