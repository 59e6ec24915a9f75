/*
 * Drives the customer-material bill through Host form and list views and checks what each action
 * leaves behind: field values, visibility, notices, confirmations, recorded operations and stored
 * rows. setUp boots the shared org tree and material settings, then builds three materials and one
 * customer. Each test opens or stores bills and acts on them with input, paste, pick, click and
 * answer. The helpers hide repeated steps: bill gets a new org1 bill past the org-switch prompt,
 * value reads row cells as primary keys, flag queries a stored default tick, and stored inserts a
 * ready-made bill for customer c1.
 */
package kd.bd.master;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Date;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Host;

class CustomerMaterialTest {
    /**
     * Form id used for every open, put and query of the bill in this class.
     */
    private static final String BILL = "bd_customermaterial";
    /**
     * m1 and m2 are versioned and carry org1 sales info; m3 has no versions and only org2 sales
     * info. All four ids are reassigned before each test.
     */
    private Long m1;
    private Long m2;
    private Long m3;
    private Long c1;

    @BeforeEach
    void setUp() {
        // boot must run first, because material and the customer below read Fixture.root, org1 and
        // org2, which boot assigns.
        Fixture.boot();
        m1 = material("M1", true, Fixture.org1);
        m2 = material("M2", true, Fixture.org1);
        m3 = material("M3", false, Fixture.org2);
        // Host.put takes alternating key/value pairs and returns the new record's id; the customer
        // belongs to org1.
        c1 = Host.put("bd_customer", "number", "C1", "name", "客户1", "createorg", Fixture.org1);
    }

    /** A material with sales info of the org; versioned ones get a version from 2020 and one from 2021. */
    private static Long material(String number, boolean versioned, Long salesOrg) {
        Long id = Fixture.material(number, Fixture.root);
        // Passes the id that Fixture.material returned, so this bd_material record carries the
        // same id and master id and adds the version switch and the auxiliary-property flag.
        Host.put("bd_material", "id", id, "masterid", id, "number", number, "createorg", Fixture.root,
                "isenablematerialversion", versioned, "isuseauxpty", true);
        // The sales-info row ties the material to salesOrg. materialVersions expects the material
        // F7 of an org1 bill to offer m1 and m2 but not m3.
        Host.put("bd_materialsalinfo", "masterid", id, "createorg", salesOrg);
        if (versioned) {
            // Two versions with different effect dates. Tests expect the later one, V2, to be
            // filled in by default, and the version F7 to list both with V1 first.
            Host.put("bd_materialversion", "number", number + "-V1", "material", id, "effectdate", Date.valueOf("2020-01-01"));
            Host.put("bd_materialversion", "number", number + "-V2", "material", id, "effectdate", Date.valueOf("2021-01-01"));
        }
        return id;
    }

    private static Long version(String number) {
        return QueryServiceHelper.queryOne("bd_materialversion", "id", new QFilter[]{new QFilter("number", "=", number)}).getLong("id");
    }

    /** A new bill of org1 (the switch confirmed). */
    private static FormView bill() {
        // Choosing org1 on a new bill raises the org-switch confirmation, and answering Yes
        // applies it. salesOrgChange shows that No would keep the previous org.
        FormView v = Host.open(BILL);
        v.input("createorg", Fixture.org1);
        v.answer(MessageBoxResult.Yes);
        return v;
    }

    private static Object value(FormView v, String key, int row) {
        Object value = v.getModel().getValue(key, row);
        // Base-data cells hold DynamicObjects, so their primary key is returned for comparison
        // with ids such as m1. Plain values and null are returned unchanged.
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private static boolean flag(Long billId, Long material) {
        // The alias lets getBoolean read the entry's ismatch by its short name. The bill id and
        // the entry material together narrow the query to that material's row.
        return QueryServiceHelper.queryOne(BILL, "entryentity.ismatch ismatch", new QFilter[]{new QFilter("id", "=", billId),
                new QFilter("entryentity.material", "=", material)}).getBoolean("ismatch");
    }

    private Long stored(Long org, Map<String, Object> row) {
        // Every bill stored this way has setting type A, customer c1 and exactly one entry row.
        // Only the org and the row vary, so conflict checks can be compared across orgs.
        return Host.put(BILL, "createorg", org, "settingtype", "A", "customer", new Object[]{c1}, "entryentity", List.of(row));
    }

    @Test
    void defaultsAndSettingType() {
        FormView v = Host.open(BILL);
        // A new bill defaults to setting type A, which shows the customer field and hides the
        // customer-group field.
        assertEquals("A", v.getModel().getValue("settingtype"));
        assertTrue(v.isVisible("customer"));
        assertFalse(v.isVisible("customergroup"));
        v.input("customer", new Object[]{c1});
        // Switching to B empties the customers already chosen and swaps which field is visible.
        v.input("settingtype", "B");
        assertTrue(((DynamicObjectCollection) v.getModel().getValue("customer")).isEmpty());
        assertFalse(v.isVisible("customer"));
        assertTrue(v.isVisible("customergroup"));
        // A stored B bill is reopened to show that visibility also follows loaded data, not only a
        // change of the type.
        FormView saved = Host.open(BILL, Host.put(BILL, "settingtype", "B", "createorg", Fixture.org1));
        assertTrue(saved.isVisible("customergroup"));
        assertFalse(saved.isVisible("customer"));
    }

    @Test
    void salesOrgChange() {
        FormView v = bill();
        v.input("name", "华东客户物料");
        v.input("material", m1, 0);
        v.input("createorg", Fixture.org2);
        // Changing the org once the bill has data asks for confirmation. No restores org1 and
        // keeps the entry row; Yes applies org2 and clears both the entry and the name.
        assertEquals("组织切换，将清除单据信息，确定切换？", v.confirm());
        v.answer(MessageBoxResult.No);
        assertEquals(Fixture.org1, ((DynamicObject) v.getModel().getValue("createorg")).getPkValue());
        assertEquals(1, v.getModel().getEntryEntity("entryentity").size());
        v.input("createorg", Fixture.org2);
        v.answer(MessageBoxResult.Yes);
        assertEquals(Fixture.org2, ((DynamicObject) v.getModel().getValue("createorg")).getPkValue());
        assertTrue(v.getModel().getEntryEntity("entryentity").isEmpty());
        assertNull(v.getModel().getValue("name"));
        // Clearing the org is refused with a tip and no confirmation, and org2 stays.
        v.input("createorg", null);
        assertTrue(v.notices().contains("tip: 销售组织不允许清空"));
        assertNull(v.confirm());
        assertEquals(Fixture.org2, ((DynamicObject) v.getModel().getValue("createorg")).getPkValue());
        v.input("createorg", Fixture.org1);
        // Switching back asks again, so the prompt fires on every change that would clear data,
        // not only the first.
        assertEquals("组织切换，将清除单据信息，确定切换？", v.confirm());
    }

    @Test
    void materialVersions() {
        FormView v = bill();
        v.input("material", m1, 0);
        v.input("material", m3, 1);
        // The default version is the one with the latest effect date: M1 gets V2, and unversioned
        // m3 gets none.
        assertEquals(version("M1-V2"), value(v, "materialversion", 0));
        assertNull(value(v, "materialversion", 1));
        v.focus("entryentity", 2);
        // With row 2 focused, pasting two materials fills rows 2 and 3, and each row still
        // receives its default version.
        v.paste("entryentity", "material", m2, m1);
        assertEquals(List.of(version("M2-V2"), version("M1-V2")), List.of(value(v, "materialversion", 2), value(v, "materialversion", 3)));
        v.focus("entryentity", 4);
        // Picking two materials in the F7 from focused row 4 fills rows 4 and 5 in the same way.
        v.pick("material", m1, m3);
        assertEquals(version("M1-V2"), value(v, "materialversion", 4));
        assertNull(value(v, "materialversion", 5));
        assertEquals(List.of(version("M1-V1"), version("M1-V2")), FormView.ids(v.f7("materialversion", 0)));
        // The material F7 of an org1 bill lists only m1 and m2, whose sales info is org1; m3 is
        // left out.
        assertEquals(List.of(m1, m2), FormView.ids(v.f7("material", 0)));
        FormView empty = Host.open(BILL);
        // With no org on the bill, each of the three org-dependent F7s returns null and adds the
        // same empty-org tip.
        assertNull(empty.f7("material", 0));
        assertNull(empty.f7("customer"));
        assertNull(empty.f7("customergroup"));
        assertEquals(List.of("tip: 销售组织不能为空。", "tip: 销售组织不能为空。", "tip: 销售组织不能为空。"), empty.notices());
        // The version F7 then needs a material on the row, and its tip becomes the fourth notice.
        assertNull(empty.f7("materialversion", 0));
        assertEquals("tip: 请先选择“物料编码”。", empty.notices().get(3));
    }

    @Test
    void referencedRows() {
        Long aux = Host.put("bd_auxproperty", "number", "红色");
        Long id = Host.put(BILL, "createorg", Fixture.org1, "settingtype", "A", "entryentity",
                List.of(Map.of("material", m1, "auxpty", aux), Map.of("material", m2, "auxpty", aux)));
        FormView v = Host.open(BILL, id);
        // Recording a referencing sales order for entry row 0 locks that row against material
        // change and deletion.
        Host.put("bos_entryrowref", "entryid", v.getModel().getEntryEntity("entryentity").get(0).getPkValue(), "bill", "销售订单XSDD-001");
        v.input("material", m2, 0);
        // The change is rolled back and the tip gives the row 1-based as 第1行, together with the
        // referencing bill. The row's aux property stays too.
        assertEquals("tip: 第1行不允许修改物料。原因：已被销售订单XSDD-001引用。", v.notices().get(0));
        assertEquals(m1, value(v, "material", 0));
        assertEquals(aux, value(v, "auxpty", 0));
        // The aux cell of the referenced row stays enabled, but clearing it is reverted.
        assertTrue(v.isEnabled("auxpty", 0));
        v.input("auxpty", null, 0);
        assertEquals(aux, value(v, "auxpty", 0));
        // Deleting rows 0 and 1 together is refused as a whole: the tip names the referenced row
        // and both rows remain.
        v.deleteRow("entryentity", 0, 1);
        assertEquals("tip: 第1行不允许删除。原因：已被销售订单XSDD-001引用。", v.notices().get(1));
        assertEquals(2, v.getModel().getEntryEntity("entryentity").size());
        // Unreferenced row 1 can change material, clear its aux property and be deleted alone; the
        // notice count stays at 2, so none of this adds a tip.
        v.input("material", m1, 1);
        v.input("auxpty", null, 1);
        assertEquals(Arrays.asList(m1, null), Arrays.asList(value(v, "material", 1), value(v, "auxpty", 1)));
        v.deleteRow("entryentity", 1);
        assertEquals(1, v.getModel().getEntryEntity("entryentity").size());
        assertEquals(2, v.notices().size());
    }

    @Test
    void oneDefaultFlagPerMaterial() {
        FormView v = bill();
        v.paste("entryentity", "material", m1, m1, m2);
        // Ticking a row clears the tick on earlier rows of the same material. Rows 0 and 1 both
        // hold m1, so ticking row 1 unticks row 0, while row 2 (m2) keeps its own tick.
        v.input("ismatch", true, 0);
        v.input("ismatch", true, 1);
        v.input("ismatch", true, 2);
        assertEquals(List.of(false, true, true), List.of(value(v, "ismatch", 0), value(v, "ismatch", 1), value(v, "ismatch", 2)));
    }

    @Test
    void saveChecksAndDefaultConflict() {
        FormView v = bill();
        // Three failed saves leave three tips in order: empty entry, empty material on the blank
        // row that the focus adds, and two m1 rows both ticked. The duplicate tip gives the rows
        // 1-based as 1、2.
        v.click("bar_save");
        v.focus("entryentity", 0);
        v.click("bar_submit");
        v.paste("entryentity", "material", m1, m1);
        v.paste("entryentity", "ismatch", true, true);
        v.click("bar_save");
        assertEquals(List.of("tip: 明细信息不能为空。", "tip: 明细信息物料编码不能为空。", "tip: 第1、2行，不能勾选同一个物料为默认携带。"), v.notices());
        // A primary key of 0 means the bill was never saved.
        assertEquals(0L, v.getModel().getDataEntity().getPkValue());

        // other shares org1, customer c1 and a ticked m1 with the bill being edited; otherOrg
        // differs only by being in org2.
        Long other = stored(Fixture.org1, Map.of("material", m1, "ismatch", true));
        Long otherOrg = stored(Fixture.org2, Map.of("material", m1, "ismatch", true));
        v.input("customer", new Object[]{c1});
        v.input("ismatch", false, 1);
        v.click("bar_save");
        // With only row 0 ticking m1, saving asks to replace the default that already exists for
        // the same customer. Cancel leaves the bill unsaved and other still ticked.
        assertEquals("物料“M1”，已存在一个客户物料默认勾选，将以本次默认勾选替换，是否确认？", v.confirm());
        v.answer(MessageBoxResult.Cancel);
        assertEquals(0L, v.getModel().getDataEntity().getPkValue());
        assertTrue(flag(other, m1));
        v.input("number", "CM1");
        v.click("bar_submit");
        // Submitting and answering OK moves the default: other loses its tick, otherOrg in org2
        // keeps its own, and the new bill is stored ticked with status B.
        v.answer(MessageBoxResult.OK);
        assertFalse(flag(other, m1));
        assertTrue(flag(otherOrg, m1));
        Long id = (Long) v.getModel().getDataEntity().getPkValue();
        assertNotEquals(0L, id);
        assertTrue(flag(id, m1));
        assertEquals("B", v.getModel().getValue("status"));
        // Once the bill is saved, a repeated duplicate tick in the same bill is still rejected on
        // save.
        v.paste("entryentity", "ismatch", true, true);
        v.click("bar_save");
        assertEquals("tip: 第1、2行，不能勾选同一个物料为默认携带。", v.notices().get(v.notices().size() - 1));
        // twin reuses number CM1, so its save fails even after OK. The stored bill keeps its tick,
        // which shows the replacement is not applied when the save fails.
        FormView twin = bill();
        twin.input("number", "CM1");
        twin.input("customer", new Object[]{c1});
        twin.input("material", m1, 0);
        twin.input("ismatch", true, 0);
        twin.click("bar_save");
        twin.answer(MessageBoxResult.OK);
        assertEquals(0L, twin.getModel().getDataEntity().getPkValue());
        assertTrue(flag(id, m1));
    }

    @Test
    void defaultConflictScope() {
        Long c2 = Host.put("bd_customer", "number", "C2", "name", "客户2", "createorg", Fixture.org1);
        Long g1 = Host.put("bd_customergroup", "number", "G1", "name", "分组1");
        // own covers c1 and c2 and ticks m1 and m2. The other bills are a ticked m1 for another
        // customer (C3), an unticked m2 for c1, and a group-type ticked m1.
        Long own = Host.put(BILL, "createorg", Fixture.org1, "settingtype", "A", "customer", new Object[]{c1, c2},
                "entryentity", List.of(Map.of("material", m1, "ismatch", true), Map.of("material", m2, "ismatch", true)));
        Host.put(BILL, "createorg", Fixture.org1, "settingtype", "A", "customer", new Object[]{Host.put("bd_customer", "number", "C3")},
                "entryentity", List.of(Map.of("material", m1, "ismatch", true)));
        stored(Fixture.org1, Map.of("material", m2, "ismatch", false));
        Host.put(BILL, "createorg", Fixture.org1, "settingtype", "B", "customergroup", new Object[]{g1},
                "entryentity", List.of(Map.of("material", m1, "ismatch", true)));
        FormView v = Host.open(BILL, own);
        // None of those bills conflicts with own, so it saves without a prompt and shows only the
        // success notice.
        v.click("bar_save");
        assertNull(v.confirm());
        assertEquals(List.of("success: 保存成功。"), v.notices());
        FormView g = bill();
        g.input("settingtype", "B");
        g.input("customergroup", new Object[]{g1});
        g.input("material", m1, 0);
        g.input("ismatch", true, 0);
        g.click("bar_save");
        // A group-type bill for g1 ticking m1 does conflict with the stored group bill that ticks
        // m1.
        assertEquals("物料“M1”，已存在一个客户物料默认勾选，将以本次默认勾选替换，是否确认？", g.confirm());
    }

    @Test
    void batchFillAuxptyAndRefresh() {
        Long aux = Host.put("bd_auxproperty", "number", "红色");
        FormView v = bill();
        v.paste("entryentity", "material", m1, m2, m1);
        v.input("auxpty", aux, 0);
        // A batch fill from row 0 copies aux only to row 2, which shares m1 with row 0. Row 1
        // holds m2 and stays null.
        v.batchFill("entryentity", "auxpty", 0);
        assertEquals(Arrays.asList(aux, null, aux), Arrays.asList(value(v, "auxpty", 0), value(v, "auxpty", 1), value(v, "auxpty", 2)));
        // The update log is cleared so that the next check proves submit itself refreshed
        // entryentity.
        v.updates().clear();
        v.click("bar_submit");
        assertTrue(v.updates().contains("entryentity"));
        v.click("bar_unaudit");
        // Unaudit and disable are each followed by a refresh operation, and disable sets enable to
        // "0".
        assertEquals(List.of("unaudit", "refresh"), keys(v).subList(keys(v).size() - 2, keys(v).size()));
        v.click("bar_disable");
        assertEquals(List.of("disable", "refresh"), keys(v).subList(keys(v).size() - 2, keys(v).size()));
        assertEquals("0", v.getModel().getValue("enable"));
    }

    private static List<String> keys(FormView v) {
        // Operate keys in the order the view recorded them.
        return v.operates().stream().map(o -> o.getOperateKey()).collect(Collectors.toList());
    }

    @Test
    void listEntryOperations() {
        Long id = stored(Fixture.org1, Map.of("material", m1, "enable", "1"));
        Long other = stored(Fixture.org2, Map.of("material", m1, "enable", "1"));
        ListView list = Host.openList(BILL);
        // The list filter sets org1 as the org in effect.
        list.filter("filtercontainerap", Map.of("createorg", Fixture.org1));
        list.click("tblenableentry");
        // An entry operation with no entry selected only tips. Its enableentry operation is still
        // recorded, as the key list below starts with it.
        assertEquals(List.of("tip: 请至少选择一行数据。"), list.notices());
        list.selectEntry("billlistap", id, entryIds(id));
        list.selectEntry("billlistap", other, entryIds(other));
        list.click("tbldisableentry");
        assertEquals(List.of("enableentry", "disableentry", "refresh"), keys(list));
        // The disable operation carries the filter's org as a string option. Only the org1 bill's
        // entries change: id is disabled while other, in org2, stays enabled.
        assertEquals(Fixture.org1.toString(), list.operates().get(1).getOption().getVariableValue("createorg"));
        assertEquals(List.of("0", "1"), List.of(entryEnable(id), entryEnable(other)));
        list.click("tblenableentry");
        assertEquals("1", entryEnable(id));
    }

    private static Object[] entryIds(Long bill) {
        // Opens the stored bill only to collect its entry row ids for selectEntry.
        return Host.<FormView>open(BILL, bill).getModel().getEntryEntity("entryentity").stream().map(DynamicObject::getPkValue).toArray();
    }

    private static String entryEnable(Long bill) {
        // Reads the entry's enable value through an alias; both bills here have a single entry
        // row.
        return QueryServiceHelper.queryOne(BILL, "entryentity.enable enable", new QFilter[]{new QFilter("id", "=", bill)}).getString("enable");
    }
}
