// Stand-in for the kd.bos platform: a tree control.
package kd.bos.form.control;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;

public class TreeView extends Control {

    public void addTreeNodeClickListener(TreeNodeClickListener listener) { throw new UnsupportedOperationException(); }

    public TreeState getTreeState() { throw new UnsupportedOperationException(); }

    public void expand(String nodeId) { throw new UnsupportedOperationException(); }

    public void showNode(String nodeId) { throw new UnsupportedOperationException(); }

    public void focusNode(TreeNode node) { throw new UnsupportedOperationException(); }

    public void addNode(TreeNode node) { throw new UnsupportedOperationException(); }
}
