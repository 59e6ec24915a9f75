// Stand-in for the kd.bos platform: the org structure.
package kd.bos.servicehelper.org;

import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.org.model.OrgTreeParam;

public class OrgUnitServiceHelper {

    public static List<Long> getAllSuperiorOrgs(String viewNumber, long orgId) { throw new UnsupportedOperationException(); }

    public static Map<Long, List<Long>> getAllSuperiorOrgs(String viewNumber, List<Long> orgIds) { throw new UnsupportedOperationException(); }

    public static List<TreeNode> getTreeChildren(OrgTreeParam param) { throw new UnsupportedOperationException(); }

    public static TreeNode getTreeRootNodeById(OrgTreeParam param) { throw new UnsupportedOperationException(); }

    public static String getOrgSortSchema() { throw new UnsupportedOperationException(); }
}
