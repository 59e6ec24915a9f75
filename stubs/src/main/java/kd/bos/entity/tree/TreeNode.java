// Stand-in for the kd.bos platform: a node of a tree.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {

    private String id;
    private String parentid;
    private String text;
    private List<TreeNode> children;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void addChildren(List<TreeNode> nodes) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.addAll(nodes);
    }

    /** This node or the node of that id at most depth levels below it; null when none. */
    public TreeNode getTreeNode(String id, int depth) {
        if (id.equals(this.id)) {
            return this;
        }
        for (int i = 0; depth > 0 && children != null && i < children.size(); i++) {
            TreeNode node = children.get(i).getTreeNode(id, depth - 1);
            if (node != null) {
                return node;
            }
        }
        return null;
    }

    /** Adds this node and those below whose text contains the text (any case), at most max in all. */
    public List<TreeNode> getTreeNodeListByText(List<TreeNode> found, String text, int max) {
        if (found.size() < max && this.text != null && this.text.toLowerCase().contains(text.toLowerCase())) {
            found.add(this);
        }
        for (int i = 0; children != null && i < children.size() && found.size() < max; i++) {
            children.get(i).getTreeNodeListByText(found, text, max);
        }
        return found;
    }
}
