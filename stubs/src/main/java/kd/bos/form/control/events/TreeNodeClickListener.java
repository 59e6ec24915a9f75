// Stand-in for the kd.bos platform: listens for tree node clicks.
package kd.bos.form.control.events;

public interface TreeNodeClickListener {

    void treeNodeClick(TreeNodeEvent e);
}
