/*
 * Tests material assignment end to end through the forms. `fromList` opens the material list for a
 * use org, selects materials and clicks a toolbar button, which opens the org-selection or
 * unassigned-query form. Later clicks on that form write rows to the `_u` use tables,
 * `bd_material_assign_result` and the operation log, and open `bd_showoperationresult`, whose
 * messages `messages` reads back. The last two tests call `AssignBizInfoHandler` and
 * `GenerateBizInfoHandler` directly, without any form. Each test starts with `Fixture.boot()` and
 * builds its own orgs, strategies, denials and materials with `Host.put` and `Store.exec`.
 */
package kd.bd.master.bdctrl;

import static kd.bd.master.Fixture.org1;
import static kd.bd.master.Fixture.org2;
import static kd.bd.master.Fixture.root;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bd.master.Fixture;
import kd.bd.master.bdctrl.handler.AssignBizInfoHandler;
import kd.bd.master.bdctrl.handler.GenerateBizInfoHandler;
import kd.bd.master.bdctrl.vo.MaterialAssignResult;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

class MaterialAssignTest {
    /**
     * Permission item handed to `deny` to withhold the assign right on an entity at chosen orgs.
     */
    static final String ASSIGN_PERM = "80513208000000ac";
    /**
     * Sales-info entity id, also imported by `ShowOperationTest`.
     */
    static final String SAL = "bd_materialsalinfo";

    /** The material list with the business org chosen and the materials selected; the user clicks the button. */
    static FormView fromList(String button, Long org, Long... materials) {
        FormView list = Host.openList("bd_material");
        list.filter("filtercontainerap", Map.of("useorg", org));
        list.select("billlistap", (Object[]) materials);
        list.click(button);
        // The button must open a form, since the first child is taken and an empty child list
        // makes `get(0)` throw.
        return list.children().get(0);
    }

    /**
     * Returns the message column of the `listresults` entry in the result form opened from `form`,
     * in entry order, so assertions compare whole ordered lists.
     */
    static List<String> messages(FormView form) {
        FormView result = form.child("bd_showoperationresult");
        return result.getModel().getEntryEntity("listresults").stream().map(r -> r.getString("message"))
                .collect(Collectors.toList());
    }

    /**
     * Derives the use table by appending `_u`, so `used("t_bd_material")` reads `t_bd_material_u`;
     * rows come back keyed by upper-case column names and ordered by use org.
     */
    static List<Map<String, Object>> used(String table) {
        return Store.rows("select fdataid, fuseorgid from " + table + "_u order by fuseorgid");
    }

    /**
     * Creates a business-info record for the material owned by `org`, with status "C" and the
     * given control strategy, and returns its new id.
     */
    static Long bizInfo(String entity, Long material, Long org, String strategy) {
        return Host.put(entity, "masterid", material, "createorg", org, "status", "C", "ctrlstrategy", strategy);
    }

    /**
     * Adds one deny row per org for user 1; with no orgs it adds nothing.
     */
    static void deny(String entity, String permItem, Long... orgs) {
        for (Long org : orgs) {
            Host.put("bos_perm_deny", "user", 1L, "org", org, "entity", entity, "permitem", permItem);
        }
    }

    /** An enabled org under root that is not a control unit: no assign list or org tree shows it. */
    static void office() {
        // It is the `isctrlunit` false flag in the structure entry that keeps this org out of the
        // assign list and the org tree.
        Host.put("bos_org", "number", "103", "name", "华北办事处", "enable", true, "structure", List.of(Map.of(
                "view", Fixture.view, "parent", root, "isctrlunit", false, "viewenable", true, "vieworg", 0L)));
    }

    @Test
    void assignToOrgs() {
        Fixture.boot();
        Long m = Fixture.material("M1", root);
        office();
        FormView orgs = fromList("tbl_material_assign", root, m);
        // The org list shows root and both companies but not the office that `office()` added.
        assertEquals(List.of(root, org1, org2), orgs.<kd.bos.list.BillList>getControl("billlistap").ids());
        // The first OK comes with nothing selected and only raises the tip notice; the second one
        // does the assignment.
        orgs.click("btnok");
        orgs.select("billlistap", org1);
        orgs.click("btnok");
        assertEquals(List.of("tip: 请选择要分配的组织。", "success: 分配完成。"), orgs.notices());
        // Only org1 gains a use row; root, the assigning org, does not.
        assertEquals(List.of(Map.of("FDATAID", m, "FUSEORGID", org1)), used("t_bd_material"));
        // The result form receives the batch id as a custom param, and the stored result rows are
        // counted by it: one material times one org gives 1.
        Object batchId = orgs.child("bd_showoperationresult").getFormShowParameter().getCustomParam("batchId");
        assertEquals(1, Store.count("bd_material_assign_result", new QFilter("batchid", "=", batchId).toArray()));
        assertEquals(List.of("“M1”分配给“华东公司”成功。"), messages(orgs));
        assertEquals(1, Store.count("bos_operationlog", new QFilter("opname", "=", "material_assign").toArray()));
    }

    @Test
    void freeToAnyOrgGradualBelowOnly() {
        Fixture.boot();
        Long below = Fixture.org("1011", "苏州公司", org1);
        // With strategy "2" on `bd_material` at org1, F1 may go to org2, which is not below org1.
        Host.put("bos_bdctrl_strategy", "entity", "bd_material", "org", org1, "ctrlstrategy", "2");
        FormView orgs = fromList("tbl_material_assign", org1, Fixture.material("F1", org1));
        orgs.select("billlistap", org2);
        orgs.click("btnok");
        assertEquals(List.of("“F1”分配给“华南公司”成功。"), messages(orgs));
        // Both the org strategy row and the material's own `fctrlstrategy` are set to '1'; G1 is
        // created in between, so its column has to be updated directly.
        Store.exec("UPDATE t_bd_ctrlstrategy SET fctrlstrategy = '1' WHERE forgid = ?", org1);
        Long gradual = Fixture.material("G1", org1);
        Store.exec("UPDATE t_bd_material SET fctrlstrategy = '1' WHERE fid = ?", gradual);
        orgs = fromList("tbl_material_assign", org1, gradual);
        // Under strategy '1' the list offers only org1 and the org created below it.
        assertEquals(List.of(org1, below), orgs.<kd.bos.list.BillList>getControl("billlistap").ids());
        // org2 is selected even though the list hides it, so the rejection shown next comes from
        // the check run on OK, not from the list.
        orgs.select("billlistap", org2);
        orgs.click("btnok");
        assertEquals(List.of("error: “G1”分配到“华南公司”失败：逐级分配只能分配给分配组织的下级组织。"), orgs.notices());
    }

    @Test
    void assignStops() {
        Fixture.boot();
        Long m = Fixture.material("M1", root);
        // Both settings at 1 let the first OK trip the volume limit with only two pairs.
        Host.put("bos_bdctrl_setting", "number", "assignbatchsize", "value", "1");
        Host.put("bos_bdctrl_setting", "number", "opterminationoverlimit", "value", "1");
        FormView orgs = fromList("tbl_material_assign", root, m);
        // One material times two orgs gives 2, over the limit of 1, so the first notice is the
        // volume error and nothing is written.
        orgs.select("billlistap", org1, org2);
        orgs.click("btnok");
        // root already uses M1 because it created it, which gives the "org already uses the data"
        // error.
        orgs.select("billlistap", root);
        orgs.click("btnok");
        // Once assign is denied at root, the next OK opens `bos_datarulemessages` and adds no
        // third notice.
        deny("bd_material", ASSIGN_PERM, root);
        orgs.click("btnok");
        assertEquals(List.of("error: 分配失败。单次分配的数据量（物料数 × 组织数）超过上限1，请减少物料或组织后再分配。",
                "error: “M1”分配到“总部”失败：组织已使用该数据。"), orgs.notices());
        assertEquals("bos_datarulemessages", orgs.shown().get(0).getFormId());
        // None of the three attempts leaves a result row or a use row.
        assertEquals(0, Store.count("bd_material_assign_result", new QFilter[0]));
        assertTrue(used("t_bd_material").isEmpty());
    }

    @Test
    void assignBizInfo() {
        Fixture.boot();
        Long m = Fixture.material("M1", root);
        // Sales info gets strategy "2" and purchase info "7", so only sales info can follow the
        // material; inventory info is refused by permission instead.
        bizInfo("bd_materialsalinfo", m, root, "2");
        bizInfo("bd_materialpurchaseinfo", m, root, "7");
        deny("bd_materialinventoryinfo", ASSIGN_PERM, root, org1, org2);
        FormView orgs = fromList("tbl_material_assign", root, m);
        // Ticking assign-with-business-info sets select-all but leaves `bd_materialcalinfo` off.
        orgs.input("handlerassign", true);
        assertEquals(List.of(true, false), List.of(orgs.getModel().getValue("selectall"),
                orgs.getModel().getValue("bd_materialcalinfo")));
        // Clearing any one box clears select-all.
        orgs.input("bd_inspect_cfg", false);
        assertFalse((Boolean) orgs.getModel().getValue("selectall"));
        orgs.input("bd_inspect_cfg", true);
        // The page cache holds the chosen entities comma-joined, one per entry of
        // `MATERIAL_BUSINESS_LIST` when everything is ticked.
        assertEquals(BdCtrlConsts.MATERIAL_BUSINESS_LIST.size(), orgs.getPageCache().get("assignBizInfoList").split(",").length);
        orgs.input("bd_inspect_cfg", false);
        // The generate switch is keyed `handlergengerate`; turning it on brings the cached list
        // back to the full size.
        orgs.input("handlergengerate", true);
        assertEquals(BdCtrlConsts.MATERIAL_BUSINESS_LIST.size(), orgs.getPageCache().get("assignBizInfoList").split(",").length);
        orgs.select("billlistap", org1);
        orgs.click("btnok");
        // Expected in order: material assigned, purchase info refused by its strategy, sales info
        // assigned, inventory info refused for lack of permission.
        assertEquals(List.of("“M1”分配给“华东公司”成功。",
                "“M1”分配采购信息失败：“总部”的M1的管控策略非“自由分配”或“逐级分配”，不支持同步分配采购信息。",
                "“M1”分配给“华东公司”成功。", "分配“总部”的库存信息失败：无库存信息的分配权限。"), messages(orgs));
        assertEquals(org1, used("t_bd_materialsalinfo").get(0).get("FUSEORGID"));
        assertTrue(used("t_bd_materialpurinfo").isEmpty());
    }

    @Test
    void generateBizInfo() {
        Fixture.boot();
        Long m = Fixture.material("M1", root);
        // The root sales record acts as the source that generation copies.
        Long template = bizInfo("bd_materialsalinfo", m, root, "7");
        for (Long org : new Long[]{root, org1}) {
            Host.put("bos_bdctrl_strategy", "entity", "bd_materialsalinfo", "org", org, "ctrlstrategy", "7");
        }
        FormView orgs = fromList("tbl_material_assign", root, m);
        orgs.input("handlergengerate", true);
        // Unlike the assign switch, the generate switch also ticks `bd_materialcalinfo`.
        assertTrue((Boolean) orgs.getModel().getValue("bd_materialcalinfo"));
        orgs.input("selectall", false);
        orgs.input("bd_materialsalinfo", true);
        orgs.input("operation", "1");
        orgs.select("billlistap", org1);
        orgs.click("btnok");
        // After OK the cached list is a JSON array, not the comma-joined form used before.
        assertEquals("[\"bd_materialsalinfo\"]", orgs.getPageCache().get("assignBizInfoList"));
        assertEquals(List.of("“M1”分配给“华东公司”成功。", "“M1”生成“华东公司”的销售信息成功。"), messages(orgs));
        DynamicObject clone = Store.load("bd_materialsalinfo", Store.ids("bd_materialsalinfo",
                new QFilter("createorg", "=", org1).toArray())).get(0);
        // The generated record gets a new id above the source record's id.
        assertTrue(clone.getLong("id") > template);
        // The copy keeps the master and strategy "7", takes org1 as use org, gets status "B" and
        // creator 1, and is given a create time.
        assertEquals(List.of(m, org1, "B", "7", 1L), List.of(clone.get("masterid_id"), clone.get("useorg_id"),
                clone.get("status"), clone.get("ctrlstrategy"), clone.get("creator_id")));
        assertNotNull(clone.get("createtime"));
    }

    @Test
    void unassignedQuery() {
        Fixture.boot();
        office();
        Long m1 = Fixture.material("M1", root);
        Long m2 = Fixture.material("M2", root);
        bizInfo("bd_materialsalinfo", m1, root, "2");
        // Assign is denied on `bd_material` at org2; below, org2 still shows in the tree but is
        // missing from the assign-org picker.
        deny("bd_material", ASSIGN_PERM, org2);
        FormView q = fromList("tbl_material_unassign_search", root, m1);
        TreeView tree = q.getControl("treeviewap");
        // The tree's first node lists org1 and org2 as children; the non-control-unit office is
        // left out.
        assertEquals(List.of(String.valueOf(org1), String.valueOf(org2)), tree.getNodes().get(0).getChildren().stream()
                .map(n -> n.getId()).collect(Collectors.toList()));
        // The assign button stays hidden until an org node is clicked.
        assertFalse(q.isVisible("btn_assign"));
        q.treeClick("treeviewap", String.valueOf(org1));
        // Clicking org1 lists both materials, since neither is used there yet.
        assertEquals(List.of(m1, m2), q.<kd.bos.list.BillList>getControl("billlistap").ids());
        q.search("searchap", "M2");
        // The first assign click has nothing selected and only gives the "select data" tip.
        q.click("btn_assign");
        q.select("billlistap", m2);
        q.click("btn_assign");
        assertEquals(List.of("“M2”分配给“华东公司”成功。"), messages(q));
        // The list is empty afterwards because the M2 search is still in force and M2 is now used
        // at org1.
        assertTrue(q.<kd.bos.list.BillList>getControl("billlistap").ids().isEmpty());
        q.search("searchap", null);
        // An empty tree search raises the "enter a keyword" tip instead of searching.
        q.search("searchap_tree", "");
        // A keyword search selects the matching org2 node and reloads the list for it.
        q.search("searchap_tree", "华南");
        assertEquals(List.of(String.valueOf(org2)), tree.getTreeState().getSelectedNodeId());
        assertEquals(List.of(m1, m2), q.<kd.bos.list.BillList>getControl("billlistap").ids());
        // Business info is switched on, sales info unticked, then generate switched on before
        // assigning M1 to org2.
        q.input("handlerassign", true);
        q.input(SAL, false);
        q.input("handlergengerate", true);
        q.select("billlistap", m1);
        q.click("btn_assign");
        assertEquals(List.of("tip: 请选择要分配的数据。", "success: 分配完成。", "tip: 请输入查询关键字。"), q.notices());
        // Two success lines are expected, and the sales info then shows a use row at org2.
        assertEquals(List.of("“M1”分配给“华南公司”成功。", "“M1”分配给“华南公司”成功。"), messages(q));
        assertEquals(org2, used("t_bd_materialsalinfo").get(0).get("FUSEORGID"));
        // The assign-org picker leaves out org2, where assign is denied.
        assertEquals(List.of(root, org1), FormView.ids(q.f7("assignorg")));
        q.input("assignorg", org1);
        // Switching the assign org to org1 leaves no listed material for the selected org2 node.
        assertTrue(q.<kd.bos.list.BillList>getControl("billlistap").ids().isEmpty());
    }

    @Test
    void oldModelQuery() {
        Fixture.boot();
        // Turning `fnewmodel` off for every control entity makes the query use the other model.
        Store.exec("update t_bd_ctrlentity set fnewmodel = '0'");
        Long m1 = Fixture.material("M1", root);
        Long m2 = Fixture.material("M2", org1);
        // Each material becomes used by its own create org, so M1 is used at root and M2 at org1.
        Store.exec("insert into t_bd_material_u select fid, fcreateorgid from t_bd_material");
        FormView q = fromList("tbl_material_unassign_search", root, m1);
        q.treeClick("treeviewap", String.valueOf(org1));
        // At org1 only M1 is listed, because M2 is already used there.
        assertEquals(List.of(m1), q.<kd.bos.list.BillList>getControl("billlistap").ids());
        q.input("assignorg", org1);
        q.treeClick("treeviewap", String.valueOf(org2));
        // With org1 as assign org, the org2 node lists only M2, the material org1 created.
        assertEquals(List.of(m2), q.<kd.bos.list.BillList>getControl("billlistap").ids());
    }

    @Test
    void assignRefusedPairs() {
        Fixture.boot();
        Long m = Fixture.material("M1", root);
        bizInfo(SAL, m, root, "2");
        // Calls the handler directly with root as assign org, targets root and org1, and sales
        // plus manufacturing info.
        List<MaterialAssignResult> results = new AssignBizInfoHandler().execute(root, Set.of(root, org1), Set.of(m),
                List.of(SAL, "bd_materialmftinfo"), "0", "basedata");
        // One result row is expected, a refusal for root only; org1 still gets the sales info, and
        // the manufacturing info adds no row.
        assertEquals(1, results.size());
        assertEquals(List.of("199", m, Set.of(root), "组织已使用该数据。"), List.of(results.get(0).getMessageType(),
                results.get(0).getDataId(), results.get(0).getTargetOrgIds(), results.get(0).getErrorInfo()));
        assertEquals(org1, used("t_bd_materialsalinfo").get(0).get("FUSEORGID"));
    }

    @Test
    void generateRules() {
        Fixture.boot();
        Long org3 = Fixture.org("103", "华北公司", root);
        Long org4 = Fixture.org("104", "西南公司", root);
        Long org5 = Fixture.org("105", "西北公司", root);
        Long m1 = Fixture.material("M1", root);
        Long m2 = Fixture.material("M2", root);
        bizInfo(SAL, m1, root, "7");
        bizInfo(SAL, m2, root, "2");
        bizInfo(SAL, m1, org2, "7");
        // org5 lacks the submit permission, so it is no target: its strategy "1" must not give a 203.
        Map<Long, String> strategies = Map.of(root, "7", org1, "7", org2, "7", org3, "1", org5, "1");
        // org4 gets no strategy row; root, org1 and org2 get "7", and org3 and org5 get "1".
        strategies.forEach((org, s) -> Host.put("bos_bdctrl_strategy", "entity", SAL, "org", org, "ctrlstrategy", s));
        deny(SAL, "submit", org5);
        Map<Long, String> n = Map.of(m1, "M1", m2, "M2", org1, "101", org2, "102", org3, "103", org4, "104", org5, "105");
        // Each result is turned into type, material, sorted target numbers and error, and the list
        // is sorted so the order in which the handler returns results does not matter.
        List<String> results = new GenerateBizInfoHandler().execute(root, Set.of(org1, org2, org3, org4, org5),
                Set.of(m1, m2), List.of(SAL), "1", "basedata").stream().map(r -> r.getMessageType() + " "
                + n.get(r.getDataId()) + " " + r.getTargetOrgIds().stream().map(n::get).sorted().collect(Collectors.toList())
                + (r.getErrorInfo() == null ? "" : " " + r.getErrorInfo())).sorted().collect(Collectors.toList());
        // By target: org5 gives 201 carrying ["1"], org3 gives 203, org4 with no strategy gives
        // 205, M2's source with strategy "2" gives 204, and M1 at org2, which already has a
        // record, gives 299.
        assertEquals(List.of("201 M1 [105] [\"1\"]", "201 M2 [105] [\"1\"]", "203 M1 [103]", "203 M2 [103]",
                "204 M2 [101, 102]", "205 M1 [104]", "205 M2 [104]", "299 M1 [102] 已存在masterid、createorg相同的数据。"), results);
        // M1 is generated at org1 even though the result list holds no row for that pair.
        assertEquals(1, Store.count(SAL, new QFilter("createorg", "=", org1).toArray()));
    }
}
