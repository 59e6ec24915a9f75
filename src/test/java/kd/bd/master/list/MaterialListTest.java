/*
 * Tests the material list plugin: the business org picked in the filter panel is kept in the page
 * cache, and each toolbar action checks the selection, org state and permissions before it shows a
 * form or runs an operation. Each test starts from a booted fixture with material M1 created by
 * org1 and M2 created by org2. It opens the list, drives it with filter, select, click and answer,
 * and then reads the notices and show parameters the view recorded. Most assertions read only the
 * latest notice or shown form, so the order of clicks inside a test matters.
 */
package kd.bd.master.list;

import static kd.bd.master.Fixture.org1;
import static kd.bd.master.Fixture.org2;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.master.Fixture;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.list.BillList;
import kd.bos.list.ListCache;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

class MaterialListTest {
    /**
     * Permission item that the tests deny. After the deny, midwayAuxProperty and addGroup expect
     * the modify-permission tips. OtherListsTest denies the same item code on the group standard
     * entity.
     */
    private static final String MODIFY = "4715a0df000000ac";
    /**
     * Ids of M1 (created by org1) and M2 (created by org2). With org1 chosen, M1 passes the
     * create-org checks and M2 fails them.
     */
    private Long m1;
    private Long m2;

    @BeforeEach
    void boot() {
        // Runs before each test. The materials are created after it, so every test starts with
        // exactly these two materials.
        Fixture.boot();
        m1 = Fixture.material("M1", org1);
        m2 = Fixture.material("M2", org2);
    }

    /** The material list with the business org chosen in its filter panel (null: none). */
    private static ListView list(Long org) {
        ListView v = Host.openList("bd_material");
        if (org != null) {
            // The key useorg chooses the business org. businessOrgKeptAndMidwayButtons shows that
            // this stores the org as createOrg and useOrg in the page cache.
            v.filter("filtercontainerap", Map.of("useorg", org));
        }
        // Clears the notices raised by opening and filtering, so lastNotice and notices() in a
        // test see only the replies to its own actions.
        v.notices().clear();
        return v;
    }

    /**
     * Adds a deny row for user 1 on one permission item of an entity in one org. Rows stay until a
     * test deletes them, as unassignedQuery does with all of t_perm_deny.
     */
    static void deny(Long org, String entity, String item) {
        Host.put("bos_perm_deny", "user", 1L, "org", org, "entity", entity, "permitem", item);
    }

    /** The custom params of the last form the view showed, which must be formId. */
    static Map<String, Object> shown(FormView v, String formId) {
        // The view records shown forms in order, so the last entry belongs to the latest action.
        // If nothing was shown, the index is -1, so call this only after a form is expected.
        FormShowParameter p = v.shown().get(v.shown().size() - 1);
        assertEquals(formId, p.getFormId());
        return p.getCustomParams();
    }

    private static String lastNotice(FormView v) {
        // Notices are texts prefixed "tip: " or "error: ". At least one must exist.
        return v.notices().get(v.notices().size() - 1);
    }

    @Test
    void businessOrgKeptAndMidwayButtons() {
        ListView v = list(null);
        // With no org chosen and the midway form not registered, both midway buttons are hidden.
        assertFalse(v.isVisible("bar_midwayopenauxpty"));
        assertFalse(v.isVisible("bar_midwayunopenauxpty"));
        v.filter("filtercontainerap", Map.of("useorg", org1));
        // Choosing org1 stores its id as text under both createOrg and useOrg.
        assertEquals(org1.toString(), v.getPageCache().get("createOrg"));
        assertEquals(org1.toString(), v.getPageCache().get("useOrg"));
        v.filter("filtercontainerap", Map.of());
        // Clearing the filter removes createOrg from the cache again.
        assertNull(v.getPageCache().get("createOrg"));
        // Registers im_midwayopenauxpty in the design metadata. A newly opened list then shows the
        // open button.
        Store.exec("INSERT INTO T_META_ENTITYDESIGN VALUES (?, ?)", "1", "im_midwayopenauxpty");
        assertTrue(list(null).isVisible("bar_midwayopenauxpty"));
    }

    @Test
    void assignOpensOrgList() {
        ListView v = list(org1);
        v.select("billlistap", m1);
        // Assign first shows the bos_org list (shown entry 0) and then bd_materia_assign as the
        // last shown form.
        v.click("tbl_material_assign");
        Map<String, Object> p = shown(v, "bd_materia_assign");
        assertEquals(org1, p.get("useOrgId"));
        // The assign form gets the business org, the view scheme number 16 and this list's page
        // id.
        assertEquals("16", p.get("orgViewSchemeNumber"));
        assertEquals(v.getPageId(), p.get("dataListPageId"));
        assertEquals("bos_org", ((ListShowParameter) v.shown().get(0)).getBillFormId());
    }

    @Test
    void assignStops() {
        ListView v = list(null);
        // The clicks walk the assign checks in the order the plugin meets them; each step removes
        // the previous cause. The final assertion proves that none of these stops showed a form.
        v.click("tbl_material_assign");
        assertEquals("tip: 请选择要执行的数据。", lastNotice(v));
        // No material has id 999, so the selection points at missing data.
        v.select("billlistap", 999L);
        v.click("tbl_material_assign");
        assertEquals("error: 数据已不存在，请刷新页面。", lastNotice(v));
        v.select("billlistap", m1);
        v.click("tbl_material_assign");
        // A valid row with no business org raises two tips; the second, about an empty business
        // org, comes last.
        assertTrue(v.notices().contains("tip: 请选择业务组织。"));
        assertEquals("tip: 业务组织为空，请联系管理员授权或检查有权组织是否为管控单元。", lastNotice(v));
        v.filter("filtercontainerap", Map.of("useorg", org2));
        // Freezing org2's structure row gives the disabled/sealed tip. org2 stays frozen for the
        // rest of this test.
        Store.exec("UPDATE t_org_structure SET fisfreeze = '1' WHERE forgid = ?", org2);
        v.click("tbl_material_assign");
        assertEquals("tip: 当前组织为禁用/封存状态。", lastNotice(v));
        // Disabling org1 in t_org gives the same tip. It is enabled again right after, so the
        // later checks can reach the data.
        Store.exec("UPDATE t_org SET fenable = '0' WHERE fid = ?", org1);
        v.filter("filtercontainerap", Map.of("useorg", org1));
        v.click("tbl_material_assign");
        assertEquals("tip: 当前组织为禁用/封存状态。", lastNotice(v));
        Store.exec("UPDATE t_org SET fenable = '1' WHERE fid = ?", org1);
        // Material M0 has masterid 0. Selecting it with M1 stops the assign before the create-org
        // check.
        Long zero = Host.put("bd_material", "number", "M0", "createorg", org1, "status", "C", "masterid", 0L);
        v.select("billlistap", m1, zero);
        v.click("tbl_material_assign");
        assertEquals("tip: 存在masterid为0的异常数据，请联系管理员修复数据。", lastNotice(v));
        // M2 was created by org2, not the chosen org1, so it is refused by number. The text has
        // the "“number”：reason" shape that BaseDataCtrl.preCheck builds, with that method's
        // create-org reason.
        v.select("billlistap", m1, m2);
        v.click("tbl_material_assign");
        assertEquals("tip: “M2”：分配组织不是数据的创建组织。", lastNotice(v));
        assertTrue(v.shown().isEmpty());
    }

    @Test
    void unassignedQuery() {
        ListView v = list(org1);
        // With an org chosen but nothing selected, the query stops on the selection tip.
        v.click("tbl_material_unassign_search");
        assertEquals("tip: 请选择要执行的数据。", lastNotice(v));
        v.select("billlistap", m1);
        // With this item denied in org1, the query reports no assign permission and shows nothing.
        deny(org1, "bd_material", "80513208000000ac");
        v.click("tbl_material_unassign_search");
        assertEquals("error: 您没有“物料”的“分配”操作的功能权限。", lastNotice(v));
        assertTrue(v.shown().isEmpty());
        // Deleting every deny row restores the permission. The next deny is on org2 and another
        // item, and the query from org1 still opens.
        Store.exec("DELETE FROM t_perm_deny");
        deny(org2, "bd_material", "47150e89000000ac");
        v.click("tbl_material_unassign_search");
        // The query form gets the selected ids as a list, the business org and the entity number.
        Map<String, Object> p = shown(v, "bd_material_unassig_query");
        assertEquals(List.of(m1), p.get("ids"));
        assertEquals(org1, p.get("useOrgId"));
        assertEquals("bd_material", p.get("entityNumber"));
        // The assignorg picker of the opened query form offers the fixture root and then org1.
        assertEquals(List.of(Fixture.root, org1), FormView.ids(v.child("bd_material_unassig_query").f7("assignorg")));
    }

    @Test
    void compareQuery() {
        ListView v = list(org1);
        // Compare query needs every selected material created by the business org. M2 belongs to
        // org2, so the pair is refused.
        v.select("billlistap", m1, m2);
        v.click("tblcomparequery");
        assertEquals("tip: 请选择“创建组织”与“业务组织”相同的物料。", lastNotice(v));
        v.select("billlistap", m1);
        v.click("tblcomparequery");
        // With one own material, org1 is the create org, and M1 is both the only material id and
        // the compare target.
        Map<String, Object> p = shown(v, "bd_material_query");
        assertEquals(org1, p.get("createOrgId"));
        assertEquals(List.of(m1), p.get("materialIds"));
        assertEquals(m1, p.get("materialToId"));
    }

    @Test
    void midwayAuxProperty() {
        ListView v = list(org1);
        v.select("billlistap", m1);
        v.click("bar_midwayopenauxpty");
        // Both midway buttons ask for confirmation first; answering No ends the action without a
        // form.
        assertNotNull(v.confirm());
        v.answer(MessageBoxResult.No);
        assertTrue(v.shown().isEmpty());
        // The unopen button answered Yes opens im_midwayopenauxpty in mode unopenauxpty. The param
        // is the material id as text.
        v.click("bar_midwayunopenauxpty");
        v.answer(MessageBoxResult.Yes);
        Map<String, Object> p = shown(v, "im_midwayopenauxpty");
        assertEquals("unopenauxpty", p.get("midwayOpenAuxptyMode"));
        assertEquals(org1, p.get("bizOrgId"));
        assertEquals(m1.toString(), p.get("midwayOpenAuxptyParam"));
        v.select("billlistap", m1, m2);
        v.click("bar_midwayopenauxpty");
        v.answer(MessageBoxResult.Yes);
        // The same-create-org rule is applied only after the Yes answer.
        assertEquals("tip: 请选择“创建组织”与“业务组织”相同的物料。", lastNotice(v));
        deny(org1, "bd_material", MODIFY);
        v.click("bar_midwayopenauxpty");
        v.answer(MessageBoxResult.Yes);
        // The modify deny in org1 stops the action with a tip. The one form shown earlier remains
        // the only one.
        assertEquals("tip: 您没有当前“业务组织”的物料修改权限。", lastNotice(v));
        assertEquals(1, v.shown().size());
    }

    @Test
    void addGroup() {
        // The standard's id becomes the form's standard param, and its name becomes the first item
        // of cmbstandardlst.
        Long standard = Host.put("bd_materialgroupstandard", "number", "JBFL", "name", "基本分类");
        ListView v = list(org1);
        v.click("btn_batchgroup");
        assertEquals("tip: 请选择要执行的数据。", lastNotice(v));
        v.select("billlistap", m1, m2);
        v.click("btn_batchgroup");
        // Batch grouping needs all selected rows to share one create org; M1 and M2 do not.
        assertEquals("tip: 所选数据的创建组织必须相同。", lastNotice(v));
        v.select("billlistap", m1);
        v.click("btn_batchgroup");
        Map<String, Object> p = shown(v, "bd_grouptree");
        // Unlike the id lists of the other forms, dataIds is a Set here, and createOrg is the org
        // id as text.
        assertEquals(Set.of(m1), p.get("dataIds"));
        assertEquals(org1.toString(), p.get("createOrg"));
        assertEquals(standard.toString(), p.get("standard"));
        assertEquals("基本分类", v.comboItems("cmbstandardlst").get(0).getCaption().toString());
        deny(org1, "bd_material", MODIFY);
        v.click("btn_batchgroup");
        // With the modify item denied, the group tree form is not shown again; shown() still holds
        // one entry.
        assertEquals("tip: 您没有当前业务组织的“修改”权限。", lastNotice(v));
        assertEquals(1, v.shown().size());
    }

    @Test
    void afterOperations() {
        ListView v = list(org1);
        v.select("billlistap", m1);
        v.click("tblbatchupdate");
        // Batch update opens bd_batchupdfield with the ids and the entity number.
        Map<String, Object> p = shown(v, "bd_batchupdfield");
        assertEquals(List.of(m1), p.get("ids"));
        assertEquals("bd_material", p.get("entityNumber"));
        v.click("btn_batchmaterial");
        // The application materials list opens in a new main tab as the second shown form.
        ListShowParameter lsp = (ListShowParameter) v.shown().get(1);
        assertEquals("bd_applicationmaterials", lsp.getBillFormId());
        assertEquals(ShowType.MainNewTabPage, lsp.getOpenStyle().getShowType());
        v.click("tblbuildbizinfo");
        // Building business info runs an operation instead of showing a form. Its option carries
        // the business org as createOrg.
        assertEquals(org1.toString(), v.lastOperate().getOption().getVariableValue("createOrg"));
        // M3 is added after the list has loaded. The permission-change callback clears the
        // selection and reloads the rows, so M3 appears.
        Long m3 = Fixture.material("M3", org1);
        v.callBack(new CloseCallBack(MaterialDataListPlugin.class.getName(), "permChangeCallBack"), null);
        assertTrue(v.<BillList>getControl("billlistap").getSelectedRows().isEmpty());
        assertTrue(v.<BillList>getControl("billlistap").ids().contains(m3));
        // Selecting no ids empties the selection, so batch update has nothing to run on.
        v.select("billlistap");
        v.click("tblbatchupdate");
        assertEquals("tip: 请选择要执行的数据。", lastNotice(v));
    }

    @Test
    void exportFillsEntries() {
        Long standard = Host.put("bd_materialgroupstandard", "number", "JBFL", "name", "基本分类");
        Long group = Host.put("bd_materialgroup", "number", "01", "name", "原料");
        Long unit = Host.put("bd_measureunits", "number", "kg", "name", "千克");
        // M3 gets one group standard entry, one unit entry (1000/1) and configproperties 1.
        Long m3 = Host.put("bd_material", "number", "M3", "createorg", org1, "configproperties", "1",
                "entry_groupstandard", List.of(Map.of("standardid", standard, "groupid", group)),
                "entryentity", List.of(Map.of("measureunit", unit, "numerator", 1000, "denominator", 1)));
        // M1's configproperties is set to 2 directly in the table.
        Store.exec("UPDATE t_bd_material SET fconfigproperties = '2' WHERE fid = ?", m1);
        ListView v = list(org1);
        v.click("tblexport");
        DynamicObject[] rows = v.exported();
        // The export holds all three materials in creation order: rows[0] is M1 and rows[2] is M3.
        assertEquals(3, rows.length);
        DynamicObject row = rows[2];
        assertEquals(m3, row.getPkValue());
        assertEquals(group, row.getDynamicObjectCollection("entry_groupstandard").get(0).get("groupid_id"));
        assertEquals(unit, row.getDynamicObjectCollection("entryentity").get(0).get("measureunit_id"));
        assertEquals(1000, row.getDynamicObjectCollection("entryentity").get(0).getInt("numerator"));
        // configproperties 1 exports as a single space, while M1's 2 is exported unchanged.
        assertEquals(" ", row.getString("configproperties"));
        assertEquals("2", rows[0].getString("configproperties"));
        // M1 has no group entries, so its collection is present but empty.
        assertTrue(rows[0].getDynamicObjectCollection("entry_groupstandard").isEmpty());
    }

    @Test
    void treeRefreshAndBillUseOrg() {
        ListView v = list(org1);
        v.hyperlink(m1);
        // The hyperlink opens bd_material with the business org as text under useorgId.
        assertEquals(org1.toString(), shown(v, "bd_material").get("useorgId"));
        ITreeModel materialTree = v.getTreeListView().getTreeModel();
        Object root = materialTree.getRoot();
        // Choosing the same org again keeps the very same root object, so the material tree is not
        // rebuilt.
        v.filter("filtercontainerap", Map.of("useorg", org1));
        assertSame(root, materialTree.getRoot());

        Long a = Host.put("bd_materialgroup", "number", "01", "name", "原料");
        ListView g = Host.openList("bd_materialgroup");
        ITreeModel tree = g.getTreeListView().getTreeModel();
        // The group list's tree shows group a as the first child of the root.
        assertEquals(a.toString(), tree.getRoot().getChildren().get(0).getId());
        g.treeClick("treeview", a.toString());
        // b is put under a after the tree was built and a was clicked.
        Long b = Host.put("bd_materialgroup", "number", "0101", "name", "钢材", "parent", a);
        ListCache cache = new ListCache(g.getPageCache());
        // Adds a group filter to the tree list filter parameter kept in the page cache.
        cache.getTreeListFilterParameter().getQFilters().add(new QFilter("group", "=", a));
        // Refreshing through the filter reloads the tree so b appears under a. It keeps a as the
        // current node and empties the added tree filters.
        g.filter("filtercontainerap", Map.of());
        assertEquals(b.toString(), tree.getRoot().getChildren().get(0).getChildren().get(0).getId());
        assertEquals(a.toString(), tree.getCurrentNodeId());
        assertTrue(cache.getTreeListFilterParameter().getQFilters().isEmpty());
    }
}
