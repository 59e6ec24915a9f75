// Stand-in for the kd.bos platform: the tree of a tree list.
package kd.bos.entity.datamodel;

import kd.bos.entity.property.GroupProp;
import kd.bos.entity.tree.TreeNode;

public interface ITreeModel {

    GroupProp getGroupProp();

    TreeNode getRoot();

    void refreshNode(Object nodeId);

    Object getCurrentNodeId();
}
