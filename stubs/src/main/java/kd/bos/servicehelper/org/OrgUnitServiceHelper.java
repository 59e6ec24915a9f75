// Stand-in for the kd.bos platform: the org structure, walked over bos_org and its structure rows per view.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bd.common.BaseDataCommon;
import kd.bos.entity.tree.TreeNode;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.org.model.OrgView;

public class OrgUnitServiceHelper {

    /** The org's superiors in the view of that number, from the top down to its parent. */
    public static List<Long> getAllSuperiorOrgs(String viewNumber, long orgId) {
        return OrgView.of(viewNumber).superiors(orgId);
    }

    /** Each org's superiors in the view of that number, from the top down to its parent. */
    public static Map<Long, List<Long>> getAllSuperiorOrgs(String viewNumber, List<Long> orgIds) {
        OrgView view = OrgView.of(viewNumber);
        Map<Long, List<Long>> superiors = new LinkedHashMap<>();
        orgIds.forEach(orgId -> superiors.put(orgId, view.superiors(orgId)));
        return superiors;
    }

    /** The orgs below param's org in param's view, each with its whole subtree (every build type). */
    public static List<TreeNode> getTreeChildren(OrgTreeParam param) {
        return children(OrgView.of(param.getOrgViewId()), param.getId());
    }

    /** Param's org, or the top org of param's view when no id is set, without children; null if absent. */
    public static TreeNode getTreeRootNodeById(OrgTreeParam param) {
        OrgView view = OrgView.of(param.getOrgViewId());
        OrgView.Unit unit = param.getId() == 0 ? view.root() : view.unit(param.getId());
        return unit == null ? null : new TreeNode(view.unit(unit.parent) == null ? "" : String.valueOf(unit.parent),
                String.valueOf(unit.id), unit.name);
    }

    /** The org property the org lists sort by (setting "orgsortschema", "number" when unset). */
    public static String getOrgSortSchema() {
        return BaseDataCommon.setting("orgsortschema", "number");
    }

    private static List<TreeNode> children(OrgView view, long orgId) {
        List<TreeNode> nodes = new ArrayList<>();
        for (OrgView.Unit unit : view.children(orgId)) {
            TreeNode node = new TreeNode(String.valueOf(orgId), String.valueOf(unit.id), unit.name);
            List<TreeNode> below = children(view, unit.id);
            node.setChildren(below.isEmpty() ? null : below);
            nodes.add(node);
        }
        return nodes;
    }
}
