/*
 * Tests the material comprehensive query form `bd_material_query` and `MaterialCompQueryService`.
 * `setUp` turns on every business function for all orgs and makes materials A1 and A2 at org1, so
 * each test starts from the same data. The form tests cover opening params, picker filters, the
 * select-all boxes, grid statuses and colours, the per-user and global limits of
 * `CompQueryRateLimiter`, required fields, the volume cap, task clicks and the export name. The
 * last test calls the service directly to check status codes, progress steps and its errors.
 */
package kd.bd.master.compquery;

import static kd.bd.master.Fixture.org1;
import static kd.bd.master.Fixture.org2;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.LongStream;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.master.Fixture;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.FormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

class MaterialCompQueryTest {
    /**
     * The seven business-info boxes that select-all turns on and off together.
     */
    private static final String[] BOXES = {"bd_materialpurchaseinfo", "bd_materialsalinfo", "bd_materialinventoryinfo",
        "bd_materialmftinfo", "mpdm_materialplan", "bd_inspect_cfg", "bd_materialcalinfo"};
    private Long a1;
    private Long a2;

    @BeforeEach
    void setUp() {
        Fixture.boot();
        // With every function flag on, a status reflects only the data, unless a test clears a
        // flag again.
        Store.exec("UPDATE t_org SET fispurchase = '1', fissale = '1', fisinventory = '1', fisproduce = '1', "
                + "fisinspect = '1', fisaccounting = '1'");
        a1 = material("A1");
        a2 = material("A2");
    }

    /** A material of org1 with every business-info flag on but the inspect flag. */
    private static Long material(String number) {
        Long id = Fixture.material(number, org1);
        Store.exec("UPDATE t_bd_material SET fispurchase = '1', fissale = '1', fisinventory = '1', fisproduce = '1' "
                + "WHERE fid = ?", id);
        return id;
    }

    private static Long biz(String entity, Long material, Long org, String status, String enable, String strategy) {
        // Status, enable and strategy are stored as given; the tests use status "A" and enable "0"
        // to get the unaudited and disabled statuses.
        return Host.put(entity, "masterid", material, "createorg", org, "status", status, "enable", enable,
                "ctrlstrategy", strategy);
    }

    private static void assign(String table, Long id, Long org) {
        // Adds a use row directly by appending `_U` to the table name, without going through
        // assignment.
        Store.exec("INSERT INTO " + table + "_U (fdataid, fuseorgid) VALUES (?, ?)", id, org);
    }

    private static FormView open(Object... params) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bd_material_query");
        // Params are read as key/value pairs; an odd count makes `params[i + 1]` throw, and a
        // non-String key fails the cast.
        for (int i = 0; i < params.length; i += 2) {
            p.setCustomParam((String) params[i], params[i + 1]);
        }
        return Host.open(p);
    }

    private static List<Object> ids(Object mulref) {
        // Returns the id column of a multi-select base-data value, in collection order.
        return ((DynamicObjectCollection) mulref).stream().map(r -> r.get("fbasedataid_id")).collect(Collectors.toList());
    }

    private static List<String> column(FormView view, String field) {
        // Collects one String per grid row, in row order, for comparing whole columns.
        List<String> values = new ArrayList<>();
        for (int i = 0; i < view.getModel().getEntryEntity("entryentity").size(); i++) {
            values.add((String) view.getModel().getValue(field, i));
        }
        return values;
    }

    @Test
    void openFiltersAndSelectAll() {
        // B1 belongs to org2 and an org named "部门" has no structure; neither may show in the
        // pickers below.
        Fixture.material("B1", org2);
        Host.put("bos_org", "number", "109", "name", "部门", "enable", true);
        FormView view = open("createOrgId", org1, "materialIds", List.of(a1), "materialToId", a2);
        assertEquals(org1, ((DynamicObject) view.getModel().getValue("createorg")).getPkValue());
        assertEquals(List.of(org1), ids(view.getModel().getValue("useorg")));
        assertEquals(List.of(a1), ids(view.getModel().getValue("materialfrom")));
        assertEquals(a2, ((DynamicObject) view.getModel().getValue("materialto")).getPkValue());
        // Opening with params fills the create org, use org and material range and ticks
        // select-all and every box.
        assertTrue((Boolean) view.getModel().getValue("selectall"));
        for (String box : BOXES) {
            assertTrue((Boolean) view.getModel().getValue(box));
        }
        // Denying this permission at org2 drops org2 from the create-org picker, which then offers
        // root and org1.
        Host.put("bos_perm_deny", "user", 1L, "org", org2, "entity", "bd_material", "permitem", "47150e89000000ac");
        assertEquals(List.of(Fixture.root, org1), FormView.ids(view.f7("createorg")));
        assertEquals(List.of(a1, a2), FormView.ids(view.f7("materialfrom")));
        view.input("materialfrom", new Object[]{a2});
        // With A2 as the start, the end picker offers A2 alone, not A1, which numbers before it.
        assertEquals(List.of(a2), FormView.ids(view.f7("materialto")));

        // Unticking one box clears select-all; ticking select-all ticks them all and unticking it
        // clears them all.
        view.input("bd_materialsalinfo", false);
        assertFalse((Boolean) view.getModel().getValue("selectall"));
        view.input("selectall", true);
        assertTrue((Boolean) view.getModel().getValue("bd_materialsalinfo"));
        view.input("selectall", false);
        for (String box : BOXES) {
            assertFalse((Boolean) view.getModel().getValue(box));
        }

        // Picking more than one start material clears the end material and disables it.
        view.input("materialfrom", new Object[]{a1, a2});
        assertNull(view.getModel().getValue("materialto"));
        assertFalse(view.isEnabled("materialto"));
        // Changing the create org empties the start list and enables both range fields; clearing
        // the create org disables both.
        view.input("createorg", org2);
        assertTrue(((DynamicObjectCollection) view.getModel().getValue("materialfrom")).isEmpty());
        assertTrue(view.isEnabled("materialfrom") && view.isEnabled("materialto"));
        view.input("createorg", null);
        assertFalse(view.isEnabled("materialfrom") || view.isEnabled("materialto"));
    }

    @Test
    void queryFillsGridWithStatuses() {
        // Each status below comes from one record: the sales record is unaudited, the inventory
        // record disabled, the manufacturing record doubled, the plan record is strategy "7"
        // assigned to org2, and org2 has accounting off.
        assign("t_bd_material", a1, org2);
        assign("t_bd_materialpurinfo", biz("bd_materialpurchaseinfo", a1, org1, "C", "1", "2"), org2);
        biz("bd_materialsalinfo", a1, org1, "A", "1", "2");
        biz("bd_materialinventoryinfo", a1, org1, "C", "0", "2");
        biz("bd_materialmftinfo", a1, org1, "C", "1", "2");
        biz("bd_materialmftinfo", a1, org1, "C", "1", "2");
        assign("t_mpdm_materialplan", biz("mpdm_materialplan", a1, org1, "C", "1", "7"), org2);
        Store.exec("UPDATE t_org SET fisaccounting = '0' WHERE fid = ?", org2);
        FormView view = open("createOrgId", org1, "materialIds", List.of(a1));
        view.input("useorg", new Object[]{org1, org2});
        view.click("btn_query");
        // The query runs as a task, so the last notice is the running tip.
        assertEquals("tip: 正在查询中，请稍候...", view.notices().get(view.notices().size() - 1));
        assertEquals(List.of(org1, org2), view.getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.get("entryuseorg_id")).collect(Collectors.toList()));
        assertEquals(a1, view.getModel().getValue("entrymaterial1_id", 0));
        // The material column is filled only on the first row of a material's group of org rows.
        assertNull(view.getModel().getValue("entrymaterial1", 1));
        assertEquals(List.of("√", "√"), column(view, "entrymaterialstatus"));
        assertEquals("自由分配", view.getModel().getValue("entryctrlstrategy", 0));
        assertEquals(List.of("√", "√"), column(view, "entrypurchasestatus"));
        assertEquals(List.of("未审核", "无数据"), column(view, "entrysalestatus"));
        assertEquals(List.of("已禁用", "无数据"), column(view, "entryinventorystatus"));
        assertEquals(List.of("重复数据", "无数据"), column(view, "entryproducstatus"));
        // The material's inspect flag is never set, so quality shows not enabled for both orgs.
        assertEquals(List.of("未开启可质检", "未开启可质检"), column(view, "entryqualitystatus"));
        assertEquals(List.of("无数据", "无核算职能"), column(view, "entrycalstatus"));
        assertEquals(List.of("√", "异常数据"), column(view, "entryplanstatus"));
        assertEquals(List.of("生产信息存在多条数据：2", "计划信息控制策略不允许分配：私有"), column(view, "entryabnormaldesc"));
        // Only the flagged cells get a colour: orange for unaudited, red for disabled, duplicate
        // and abnormal; "无数据" cells get none.
        assertEquals(List.of("entrysalestatus0#FA8C16", "entryinventorystatus0#F5222D", "entryproducstatus0#F5222D",
                "entryplanstatus1#F5222D"), view.cellStyles("entryentity").stream()
                .map(s -> s.getFieldKey() + s.getRow() + s.getForeColor()).collect(Collectors.toList()));

        // A filter method of ",2," followed by a refresh leaves one of the two rows.
        view.input("filtermethod", ",2,");
        view.click("btn_refresh");
        assertEquals(1, view.getModel().getEntryEntity("entryentity").size());

        FormView foreign = open("createOrgId", org1, "materialIds", List.of(a1, Fixture.material("B1", org2)));
        foreign.click("btn_query");
        // B1 belongs to org2, so a query under create org org1 fails and names deleted or foreign
        // materials.
        assertTrue(foreign.notices().contains("error: 查询失败：所选物料已删除或不属于该创建组织，请重新选择。"));
    }

    @Test
    void rateLimitPerUserAndGlobal() {
        FormView view = open("createOrgId", org1, "materialIds", List.of(a1));
        // User 1 already holds a slot under "running", so the click is refused by the per-user
        // rule; `release` takes the key first and the user second.
        CompQueryRateLimiter.tryAcquire(1L, "running");
        view.click("btn_query");
        assertEquals("error: 您已有查询任务在执行中，请等待完成后再试", view.notices().get(view.notices().size() - 1));
        CompQueryRateLimiter.release("running", 1L);
        // Users 2 to 4 fill the global cap of 3, so user 1 is refused by the global rule.
        for (long user = 2; user <= 4; user++) {
            CompQueryRateLimiter.tryAcquire(user, "task" + user);
        }
        view.click("btn_query");
        assertEquals("error: 同一时刻所有用户查询频次超过并发上限值3，为保障系统稳定，请稍后再试。",
                view.notices().get(view.notices().size() - 1));
        // Freeing one slot lets the query run, and afterwards user 1 can acquire again, so the
        // query gave its slot back.
        CompQueryRateLimiter.release("task4", 4L);
        view.click("btn_query");
        assertEquals(1, view.getModel().getEntryEntity("entryentity").size());
        assertEquals(CompQueryRateLimiter.RateLimitResult.ALLOWED, CompQueryRateLimiter.tryAcquire(1L, "next"));
    }

    @Test
    void requiredFieldsAndVolume() {
        FormView view = open();
        view.click("btn_query");
        view.input("createorg", org1);
        view.click("btn_query");
        view.input("useorg", new Object[]{org1});
        view.click("btn_query");
        // Errors come one per click in field order: create org, use org, then start material.
        assertEquals(List.of("error: 创建组织不能为空。", "error: 使用组织不能为空。", "error: 物料编码从不能为空。"), view.notices());
        // With A1 and A2 the range holds 30001 materials: one over the limit.
        Store.exec("INSERT INTO t_bd_material (fid, fnumber, fcreateorgid) SELECT X, 'A1-' || X, ? "
                + "FROM SYSTEM_RANGE(1, 29999)", org1);
        view.input("materialfrom", new Object[]{a1});
        view.input("materialto", a2);
        view.click("btn_query");
        // One use org times 30001 materials gives 30001, over 30000, so no job is started.
        assertEquals("tip: 查询数据量超过3万条（组织数×物料数），请缩小查询范围。", view.notices().get(3));
        assertNull(Host.lastJob());
    }

    @Test
    void taskClickAndExportName() {
        FormView view = open("createOrgId", org1, "materialIds", List.of(a1));
        view.click("btn_query");
        // Clicking the finished task clears it with a success notice; a fresh task is not cleared
        // and gets the running tip.
        assertTrue(Host.clickTask(view, Host.lastJob(), Host.lastTask()).isClearTask());
        assertEquals("success: 查询已完成，请回到查询页面查看结果。", view.notices().get(view.notices().size() - 1));
        assertFalse(Host.clickTask(view, Host.lastJob(), new TaskInfo()).isClearTask());
        assertEquals("tip: 查询任务运行中，请稍候。", view.notices().get(view.notices().size() - 1));
        // The export name is the form title, the entry key and 13 digits.
        assertTrue(view.exportEntry("entryentity").matches("物料综合查询_entryentity_\\d{13}"));
    }

    @Test
    void serviceStatusRulesAndErrors() {
        // A10 sorts between A1 and A2, so the A1 to A2 number range takes it in.
        Long a10 = material("A10");
        // A second `bd_material` record with A2 as master, created by org2, makes A2 at org2
        // report two records.
        Host.put("bd_material", "masterid", a2, "number", "C2", "createorg", org2, "status", "C", "enable", "1");
        assign("t_bd_material", a1, org2);
        assign("t_bd_material", a2, org2);
        biz("bd_materialpurchaseinfo", a10, org2, "C", "1", "7");
        Map<Long, String> names = Map.of(a1, "A1", a2, "A2", a10, "A10", org1, "101", org2, "102");
        CompQueryParam p = new CompQueryParam();
        p.setCreateOrgId(org1);
        p.setMaterialFromNumber("A1");
        p.setMaterialToNumber("A2");
        // A null among the selected entities does not fail the query.
        p.setSelectedBizEntities(Arrays.asList("bd_materialpurchaseinfo", null));
        List<Integer> progress = new ArrayList<>();
        Function<List<CompQueryResultRow>, List<String>> show = rows -> rows.stream().map(r -> names.get(r.getMaterialId())
                + "@" + names.get(r.getUseOrgId()) + " " + r.getMaterialStatus() + "/" + r.getPurchaseStatus()
                + (r.getAbnormalDesc() == null ? "" : " " + r.getAbnormalDesc())).collect(Collectors.toList());
        // Rows are ordered by material number as text, then by org; the status fields are compared
        // as the service's numeric codes.
        assertEquals(List.of("A1@101 -1/6", "A1@102 -1/6", "A10@101 -1/6", "A2@101 -1/6", "A2@102 1/6 物料存在多条数据：2"),
                show.apply(new MaterialCompQueryService().query(p, progress::add)));
        // The progress callback receives 10, 50, 90 and 100, in that order.
        assertEquals(List.of(10, 50, 90, 100), progress);
        // Explicit ids take the place of the number range; with only org2 and filter "0", the A10
        // row with its abnormal text is the only one left.
        p.setMaterialIds(List.of(a10, a1));
        p.setUseOrgIds(Set.of(org2));
        p.setFilterMethods(Set.of("0"));
        // A null progress callback is accepted.
        assertEquals(List.of("A10@102 6/0 采购信息对应的物料在该组织不可用"), show.apply(new MaterialCompQueryService().query(p, null)));

        p.setSelectedBizEntities(List.of("bd_unknown"));
        assertEquals("不支持的业务信息：bd_unknown", assertThrows(KDBizException.class,
                () -> new MaterialCompQueryService().query(p, null)).getMessage());
        p.setSelectedBizEntities(List.of());
        // Two materials times 15001 orgs gives 30002, over 30000.
        p.setUseOrgIds(LongStream.range(0, 15001).boxed().collect(Collectors.toSet()));
        assertEquals("查询数据量超过3万条（组织数×物料数），请缩小查询范围。", assertThrows(KDBizException.class,
                () -> new MaterialCompQueryService().query(p, null)).getMessage());
        // With no create org the create-org error is thrown, even though the volume is still too
        // large, so that check comes first.
        p.setCreateOrgId(null);
        assertEquals("创建组织不能为空。", assertThrows(KDBizException.class,
                () -> new MaterialCompQueryService().query(p, null)).getMessage());
    }
}
