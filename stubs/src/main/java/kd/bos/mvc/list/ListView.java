// Stand-in for the kd.bos platform: an open list form; a list of an entity with a group field (group:X or parent:X) is a tree list.
package kd.bos.mvc.list;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.list.ITreeListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Meta;

public class ListView extends AbstractListView {
    private TreeList treeList;

    public ListView(String billFormId) {
        super(billFormId);
    }

    @Override
    protected void build() {
        super.build();
        for (IDataEntityProperty p : EntityMetadataCache.getDataEntityType(getBillFormId()).getProperties()) {
            if (p instanceof GroupProp && treeList == null) {
                if (!(controls.get("treeview") instanceof TreeView)) {
                    add("treeview", new TreeView());
                }
                treeList = new TreeList((GroupProp) p, getControl("treeview"));
            }
        }
    }

    /** The tree of a tree list, else null. */
    public ITreeListView getTreeListView() {
        return treeList;
    }

    /** The tree of the groups: a root "all" with the group entity's rows below it (by "parent" when the group has one). */
    private final class TreeList implements ITreeListView, ITreeModel {
        private final GroupProp groupProp;
        private final TreeView treeView;
        private TreeNode root;

        TreeList(GroupProp groupProp, TreeView treeView) {
            this.groupProp = groupProp;
            this.treeView = treeView;
        }

        @Override
        public ITreeModel getTreeModel() {
            return this;
        }

        @Override
        public void refreshTreeNode(String nodeId, Boolean expand) {
            print("tree refresh " + nodeId);
        }

        @Override
        public TreeView getTreeView() {
            return treeView;
        }

        @Override
        public GroupProp getGroupProp() {
            return groupProp;
        }

        @Override
        public TreeNode getRoot() {
            if (root == null) {
                String entity = groupProp.getRefEntity();
                boolean parent = Meta.def(entity).fields.containsKey("parent");
                root = new TreeNode(null, "0", "all");
                Map<String, TreeNode> nodes = new HashMap<>();
                Map<TreeNode, String> parents = new HashMap<>();
                for (DynamicObject row : QueryServiceHelper.query(entity, "id,name" + (parent ? ",parent" : ""), new QFilter[0])) {
                    TreeNode node = new TreeNode(null, row.getString("id"), row.getString("name"));
                    nodes.put(node.getId(), node);
                    parents.put(node, parent ? row.getString("parent") : "0");
                }
                parents.forEach((node, id) -> {
                    TreeNode above = nodes.getOrDefault(id, root);
                    node.setParentid(above.getId());
                    above.addChildren(java.util.List.of(node));
                });
            }
            return root;
        }

        @Override
        public void refreshNode(Object nodeId) {
            root = null;
            print("tree node refresh " + nodeId);
        }

        @Override
        public Object getCurrentNodeId() {
            return treeView.getTreeState().getSelectedNodeId().isEmpty() ? null : treeView.getTreeState().getSelectedNodeId().get(0);
        }
    }
}
