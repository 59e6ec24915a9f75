// Stand-in for the kd.bos platform: the state of a tree view.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

public class TreeState {

    private final List<String> selectedNodeId = new ArrayList<>();

    public List<String> getSelectedNodeId() {
        return selectedNodeId;
    }
}
