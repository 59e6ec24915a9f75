// Stand-in for the kd.bos platform: a tree; keeps its nodes and the focused node.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;

public class TreeView extends Control {
    private final TreeState treeState = new TreeState();
    private final List<TreeNode> nodes = new ArrayList<>();

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        listen(TreeNodeClickListener.class, listener);
    }

    public TreeState getTreeState() {
        return treeState;
    }

    public void expand(String nodeId) {
        view().print("tree " + getKey() + " expand " + nodeId);
    }

    public void showNode(String nodeId) {
        view().print("tree " + getKey() + " show " + nodeId);
    }

    /** Focuses (selects) the node. */
    public void focusNode(TreeNode node) {
        if (node != null) {
            treeState.getSelectedNodeId().clear();
            treeState.getSelectedNodeId().add(node.getId());
            view().print("tree " + getKey() + " focus " + node.getId());
        }
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
        view().print("tree " + getKey() + " add " + node.getId() + " " + node.getText());
    }

    /** The nodes added at the top of the tree. */
    public List<TreeNode> getNodes() {
        return nodes;
    }
}
