/*
 * Checks customer (bd_customer) and supplier (bd_supplier) form behaviour through Host views. Most
 * tests loop over BOTH so each check runs for both entities, and C.equals(e) picks the
 * side-specific field, form or message. Each test calls Fixture.boot to get org1 and org2, stores
 * records with rec, opens views and drives input, clicks, F7s, child forms and imports. It then
 * checks enablement, visibility, notices, page cache and stored values. m builds ordered mutable
 * maps for entry and import rows, and pk and stored read base-data keys from the view and from the
 * store.
 */
package kd.bd.master;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormView;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

/** Customer and supplier forms: each test runs the customer's job, then the supplier's. */
class MasterDataFormTest {
    private static final String C = "bd_customer";
    private static final String S = "bd_supplier";
    /**
     * Order fixes the loops: customer first, then supplier.
     */
    private static final List<String> BOTH = List.of(C, S);

    /** An audited, enabled record of org1 that is its own master; more pairs override or add values. */
    private static Long rec(String entity, String number, Object... more) {
        // The id is drawn before the value list so masterid can equal it. The caller's pairs are
        // appended after these defaults, so for example an "id" and "masterid" pair follows the
        // generated ones.
        Long id = Store.nextId();
        List<Object> values = new ArrayList<>(List.of("id", id, "masterid", id, "number", number, "name", number,
                "createorg", Fixture.org1, "status", "C", "enable", "1"));
        values.addAll(List.of(more));
        return Host.put(entity, values.toArray());
    }

    private static Map<String, Object> m(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        // Reads key/value pairs two at a time. An odd count fails at pairs[i + 1], and a
        // non-String key fails the cast. LinkedHashMap keeps input order and stays mutable, which
        // the import tests rely on.
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private static Object pk(FormView v, String field) {
        return ((DynamicObject) v.getModel().getValue(field)).getPkValue();
    }

    private static Object stored(Long id, String entity, String field) {
        // Loads the stored record and returns the primary key of one base-data field, so link
        // results are checked in the store, not only in the view.
        return BusinessDataServiceHelper.loadSingle(id, entity).getDynamicObject(field).getPkValue();
    }

    private static String saveFirst(String entity) {
        // Builds the save-first message with the customer or supplier noun, chosen by the entity.
        return "请先保存" + (C.equals(entity) ? "客户" : "供应商") + "。";
    }

    @Test
    void openRecords() {
        Fixture.boot();
        for (String e : BOTH) {
            FormView v = Host.open(e);
            // On a new record the business-partner field, the link to the counterpart entity and
            // the internal-company field are disabled. The delete-identity field is hidden and
            // disabled, and only the internal-company checkbox can be edited.
            assertFalse(v.isEnabled("bizpartner"));
            assertFalse(v.isEnabled(C.equals(e) ? "supplier" : "customer"));
            assertFalse(v.isVisible("deleteidentity") || v.isEnabled("deleteidentity"));
            assertTrue(v.isEnabled("chkisinternalcompany"));
            assertFalse(v.isEnabled("internal_company"));
        }
        // With the enablebizpartner parameter set to "1", a stored record gets an editable,
        // optional business partner. It is visible only on the customer.
        Host.put("bd_parameter", "number", "enablebizpartner", "value", "1");
        for (String e : BOTH) {
            FormView v = Host.open(e, rec(e, "X1"));
            assertEquals(false, v.isMustInput("bizpartner"));
            assertTrue(v.isEnabled("bizpartner"));
            assertEquals(C.equals(e), v.isVisible("bizpartner"));
            // On a stored record the internal-company checkbox is locked, and issuppcolla is
            // editable only for the customer.
            assertFalse(v.isEnabled("chkisinternalcompany"));
            assertEquals(C.equals(e), v.isEnabled("issuppcolla"));
        }
    }

    @Test
    void saveGroupStandard() {
        Fixture.boot();
        for (String e : BOTH) {
            FormView v = Host.open(e);
            v.click("tabpageap");
            // On an unsaved record the group-standard button only asks to save first.
            assertEquals(List.of("tip: " + saveFirst(e)), v.notices());
            Long st = Host.put(e + "groupstandard", "number", "S1");
            Long g = Host.put(e + "group", "number", "G1", "standard", st);
            Long id = rec(e, "X1");
            v = Host.open(e, id);
            v.input("standardid", st, 0);
            v.input("groupid", g, 0);
            // On a stored record the same click saves the filled standard row at once. The model
            // is left unchanged, the store holds the group, and the page cache keeps the standard
            // id as a string.
            v.click("tabpageap");
            assertEquals(List.of("success: 分类标准保存成功。"), v.notices());
            assertFalse(v.getModel().isDataChanged());
            assertEquals(g, BusinessDataServiceHelper.loadSingle(id, e).getDynamicObjectCollection("entry_groupstandard")
                    .get(0).getDynamicObject("groupid").getPkValue());
            assertEquals(String.valueOf(st), v.getPageCache().get("groupstandard"));
        }
    }

    @Test
    void groupStandardNeedsChangesCompleteRowsAndPermission() {
        Fixture.boot();
        FormView v = Host.open(C, rec(C, "X1"));
        // The first click, with nothing changed, adds no notice; the assertion below lists exactly
        // two.
        v.click("tabpageap");
        v.input("standardid", Host.put("bd_customergroupstandard", "number", "S1"), 0);
        // A standard without a group is refused with a tip that gives the row 1-based.
        v.click("tabpageap");
        // A deny rule for user 1 in org1 then blocks maintenance altogether.
        Host.put("bos_perm_deny", "user", 1L, "org", Fixture.org1, "entity", C, "permitem", "4715a0df000000ac");
        v.click("tabpageap");
        assertEquals(List.of("tip: 分类标准第1行的分类标准和分类不能为空。", "tip: 无修改权限，不能维护分类标准。"), v.notices());
    }

    @Test
    void addresses() {
        Fixture.boot();
        for (String e : BOTH) {
            String owner = C.equals(e) ? "customerid" : "supplierid";
            FormView n = Host.open(e);
            n.click("tabpageap_address", "newaddress");
            // Adding an address to an unsaved record is refused with an error, not a tip.
            assertEquals(List.of("error: " + saveFirst(e)), n.notices());
            Long id = Store.nextId();
            // A1 is a valid address of this record, A2 belongs to it but is invalid, and A3
            // belongs to another owner.
            Long a1 = Host.put("bd_address", "number", "A1", owner, id);
            Long a2 = Host.put("bd_address", "number", "A2", owner, id, "invalid", true);
            Host.put("bd_address", "number", "A3", owner, 1L);
            FormView v = Host.open(e, rec(e, "X1", "id", id, "masterid", id,
                    "entry_address", List.of(m("addnumber", "A1", "addid", a1))));
            // The address F7s offer only A1, leaving out the invalid A2 and A3 of the other owner.
            assertEquals(List.of(a1), FormView.ids(v.f7("associatedaddress", 0)));
            if (S.equals(e)) {
                assertEquals(List.of(a1), FormView.ids(v.f7("billaddress")));
            }
            v.click("tabpageap_address", "newaddress");
            // The new address opens bd_address in ADDNEW status with the owner id passed as a
            // string parameter.
            BillShowParameter p = (BillShowParameter) v.shown().get(0);
            assertEquals(List.of("bd_address", String.valueOf(id), OperationStatus.ADDNEW),
                    List.of(p.getFormId(), p.getCustomParam(owner), p.getStatus()));
            FormView added = v.child("bd_address");
            added.input("number", "A9");
            added.click("save", "save");
            added.close();
            // After the child form saves and closes, the entry lists every address the record
            // owns, invalid A2 included, together with the new A9.
            assertEquals("[A1, A2, A9]", addNumbers(v));
            // The hyperlink on an entry number opens that address in EDIT status, and a rename
            // shows up in the entry after closing.
            v.hyperlink("entry_address", "addnumber", 0);
            FormView address = v.child("bd_address");
            assertEquals(a1, address.getModel().getDataEntity().getPkValue());
            p = (BillShowParameter) address.getFormShowParameter();
            assertEquals(List.of(String.valueOf(id), OperationStatus.EDIT), List.of(p.getCustomParam(owner), p.getStatus()));
            address.input("number", "A1b");
            address.click("save", "save");
            address.close();
            assertEquals("[A1b, A2, A9]", addNumbers(v));
            v.focus("entry_address", 1);
            // Deleting focused row 1 removes A2 both from the entry and from the store.
            v.click("tabpageap_address", "deleteaddress");
            assertEquals("[A1b, A9]", addNumbers(v));
            assertFalse(QueryServiceHelper.exists("bd_address", new QFilter[]{new QFilter("id", "=", a2)}));
        }
        FormView v = Host.open(C, rec(C, "X2"));
        v.click("tabpageap_address", "deleteaddress");
        // With no address row selected, delete shows an error.
        assertEquals(List.of("error: 请选择要删除的地址。"), v.notices());
    }

    private static String addNumbers(FormView v) {
        List<Object> numbers = new ArrayList<>();
        v.getModel().getEntryEntity("entry_address").forEach(r -> numbers.add(r.get("addnumber")));
        return numbers.toString();
    }

    @Test
    void f7Filters() {
        Fixture.boot();
        for (String e : BOTH) {
            Long s1 = Host.put(e + "groupstandard", "number", "S1");
            Long s2 = Host.put(e + "groupstandard", "number", "S2");
            Long g1 = Host.put(e + "group", "number", "G1", "standard", s1);
            Host.put(e + "group", "number", "G2", "standard", s2);
            FormView v = Host.open(e, rec(e, "X1", "entry_groupstandard", List.of(m("standardid", s1, "groupid", g1))));
            // The salesperson or buyer F7 gets isShowPartner as false.
            assertEquals(false, v.f7(C.equals(e) ? "salerid" : "purchaserid").getCustomParam("isShowPartner"));
            // Row 0's standard F7 offers only S1, and its group F7 offers only G1, the group of
            // the row's standard; G2 under S2 is left out.
            assertEquals(List.of(s1), FormView.ids(v.f7("standardid", 0)));
            assertEquals(List.of(g1), FormView.ids(v.f7("groupid", 0)));
        }
    }

    private static Map<String, Object> linkman(String addressNumber) {
        // An import entry row whose associated address is given only by number.
        return m("associatedaddress", m("number", addressNumber));
    }

    private static Object resolved(Map<String, Object> row, String key) {
        Object value = row.get(key);
        // For an entry key it reads the first row's associatedaddress map, for a header field the
        // value itself. It returns the id that the import wrote back into that map.
        value = value instanceof List ? ((Map<?, ?>) ((List<?>) value).get(0)).get("associatedaddress") : value;
        return ((Map<?, ?>) value).get("id");
    }

    @Test
    void customerImportResolvesAddresses() {
        Fixture.boot();
        Long id = Store.nextId();
        Long a1 = Host.put("bd_address", "number", "A1", "customerid", id);
        rec(C, "C1", "id", id, "masterid", id);
        List<Map<String, Object>> rows = List.of(m("id", id, "entry_linkman", List.of(linkman("A1"), linkman("X"))),
                m("number", "C1", "createorg", m("number", "101"), "entry_linkman", List.of(linkman("A1"))),
                m("number", "C1", "createorg", m("number", "999"), "entry_linkman", List.of(linkman("A1"))),
                m("number", "C1", "createorg", m("number", "102"), "entry_linkman", List.of(linkman("A1"))),
                m("number", "C1", "createorg", m("name", "x"), "entry_linkman", List.of(linkman("A1"))),
                m("entry_linkman", List.of(linkman("A1"))));
        // Cancel messages read "row,entry: text". Row 0 fails on its second linkman (X). Row 1
        // finds C1 by number and org 101, so it passes. Row 2's org 999 does not exist, org 102
        // has no C1, row 4 gives the org only by name, and row 5 gives neither id nor number and
        // org.
        assertEquals(List.of("0,1: 输入的关联地址信息不存在。", "2,0: 客户创建组织不存在。", "3,0: 客户数据不存在。",
                "4,0: 创建组织不能为空。", "5,0: 客户内码或客户创建组织与客户编码不能同时为空。"),
                Host.<FormView>open(C).importData(rows).getCancelMessages());
        // The import writes resolved ids back into the caller's maps, even for row 0, which also
        // has a failing linkman.
        assertEquals(List.of(a1, a1), List.of(resolved(rows.get(0), "entry_linkman"), resolved(rows.get(1), "entry_linkman")));
    }

    @Test
    void supplierImportResolvesAddresses() {
        Fixture.boot();
        Long id = Store.nextId();
        Long a1 = Host.put("bd_address", "number", "A1", "supplierid", id);
        rec(S, "S1", "id", id, "masterid", id);
        Map<String, Object> org = m("number", "101");
        List<Map<String, Object>> rows = List.of(
                m("id", id, "billaddress", m("number", "A1"), "entry_linkman", List.of(linkman("X"))),
                m("id", id, "billaddress", m("number", "X"), "entry_linkman", List.of(linkman("A1"))),
                m("number", "S1", "createorg", org, "billaddress", m("number", "A1"), "entry_linkman", List.of(linkman("A1"))),
                m("number", "S1", "createorg", m("number", "999"), "billaddress", m("number", "A1")),
                m("number", "S1", "createorg", m("number", "102"), "billaddress", m("number", "A1")),
                m("number", "S1", "createorg", m("name", "x"), "billaddress", m("number", "A1")),
                m("billaddress", m("number", "A1")),
                m("number", "S1", "createorg", m("number", "102"), "entry_linkman", List.of(linkman("A1"))));
        // The supplier import also resolves billaddress. Row 1's unknown bill address fails, rows
        // 3 to 6 fail on the org and identity rules seen for customers, and row 7, which has a
        // linkman but no bill address, still finds no S1 in org 102.
        assertEquals(List.of("0,0: 输入的关联地址信息不存在。", "1,0: 输入的开票地址信息不存在。", "3,0: 供应商创建组织不存在。",
                "4,0: 供应商数据不存在。", "5,0: 创建组织不能为空。", "6,0: 供应商内码或供应商创建组织与供应商编码不能同时为空。",
                "7,0: 供应商数据不存在。"), Host.<FormView>open(S).importData(rows).getCancelMessages());
        // Row 0's bill address is resolved even though its linkman failed.
        assertEquals(List.of(a1, a1, a1), List.of(resolved(rows.get(0), "billaddress"),
                resolved(rows.get(2), "billaddress"), resolved(rows.get(2), "entry_linkman")));
    }

    @Test
    void typeAndInternalCompany() {
        Fixture.boot();
        // Gives org1 a structure row in a second view, numbered "10".
        Host.put("bos_org_structure", "org", Fixture.org1, "view", Host.put("bos_org_viewschema", "number", "10"));
        for (String e : BOTH) {
            FormView v = Host.open(e);
            v.input("chkisinternalcompany", true);
            v.input(C.equals(e) ? "salerid" : "employee", 1L);
            v.input("type", "2");
            // Type "2" locks and clears the internal-company checkbox and field, and type "1"
            // unlocks the checkbox again.
            assertFalse(v.isEnabled("chkisinternalcompany") || v.isEnabled("internal_company"));
            assertEquals(false, v.getModel().getValue("chkisinternalcompany"));
            v.input("type", "1");
            assertTrue(v.isEnabled("chkisinternalcompany"));
            // After that round trip the customer keeps its salesperson while the supplier's
            // employee is cleared.
            assertEquals(C.equals(e), v.getModel().getValue(C.equals(e) ? "salerid" : "employee") != null);

            v = Host.open(e, rec(e, "X1", "entry_bank", List.of(m("bankaccount", "1"))));
            // The operation ticks the checkbox, unlocks the field, locks the bank entry and its
            // add button, and marks the page cache with "true".
            v.invokeOperation("changeinternal_company");
            assertEquals(true, v.getModel().getValue("chkisinternalcompany"));
            assertTrue(v.isEnabled("internal_company"));
            assertFalse(v.isEnabled("entry_bank") || v.isEnabled("newentry_bank"));
            assertEquals("true", v.getPageCache().get("internal_company"));
            v.input("chkisinternalcompany", false);
            assertTrue(v.isEnabled("entry_bank"));
            // Unticking unlocks the bank entry. Saving then locks both internal-company controls
            // and removes the cache mark.
            v.invokeOperation("save");
            assertFalse(v.isEnabled("chkisinternalcompany") || v.isEnabled("internal_company"));
            assertNull(v.getPageCache().get("internal_company"));

            Long master = rec(e, "M1", "createorg", Fixture.org2);
            v = Host.open(e, master);
            v.input("chkisinternalcompany", true);
            // The master record, in org2 and with no bank rows, keeps its bank entry enabled when
            // ticked.
            assertTrue(v.isEnabled("entry_bank"));
            // This field rule forbids changing bankaccount for org2 records. X2's master is in
            // org2, so after a tick and untick the entry stays enabled, but its bankaccount cell
            // is locked while accountname can still be edited.
            Host.put("bos_bdctrl_fieldrule", "entity", e, "org", Fixture.org2, "field", "entry_bank.bankaccount",
                    "canupdate", false);
            v = Host.open(e, rec(e, "X2", "masterid", master, "entry_bank", List.of(m("bankaccount", "1"))));
            v.input("chkisinternalcompany", true);
            v.input("chkisinternalcompany", false);
            assertTrue(v.isEnabled("entry_bank"));
            assertFalse(v.isEnabled("bankaccount", 0));
            assertTrue(v.isEnabled("accountname", 0));
        }
    }

    @Test
    void nameFillsBizPartner() {
        Fixture.boot();
        Long p1 = Host.put("bd_bizpartner", "number", "P1", "name", "甲");
        Long p2 = Host.put("bd_bizpartner", "number", "P2", "name", "丙");
        for (String e : BOTH) {
            FormView v = Host.open(e);
            // A name that matches a partner's name fills that partner, and a name with no match
            // clears it.
            v.input("name", "甲");
            assertEquals(p1, pk(v, "bizpartner"));
            v.input("name", "乙");
            assertNull(v.getModel().getValue("bizpartner"));
            // A partner picked by hand is kept when the name later matches a different partner.
            v.pick("bizpartner", p2);
            v.input("name", "甲");
            assertEquals(p2, pk(v, "bizpartner"));
        }
    }

    @Test
    void linkCounterpart() {
        for (String e : BOTH) {
            // boot runs once per entity here, not once per test.
            Fixture.boot();
            boolean customer = C.equals(e);
            String other = customer ? S : C;
            String op = customer ? "showsupplier" : "showcustomer";
            Long id = rec(e, "X1");
            Long o1 = rec(other, "O1");
            // O2 is not audited and O3 belongs to org2, so the counterpart list below offers only
            // O1.
            rec(other, "O2", "status", "A");
            rec(other, "O3", "createorg", Fixture.org2);
            FormView v = Host.open(e, id);
            v.invokeOperation(op);
            assertEquals(List.of(o1), FormView.ids((ListShowParameter) v.shown().get(0)));
            AbstractListView list = (AbstractListView) v.child("bos_basedatatreelistf7");
            list.select("billlistap", o1);
            list.ok();
            // Confirming the F7 links both ways in the store and updates the view.
            assertEquals(o1, stored(id, e, customer ? "supplier" : "customer"));
            assertEquals(id, stored(o1, other, customer ? "customer" : "supplier"));
            assertEquals(o1, pk(v, customer ? "supplier" : "customer"));
            FormView n = Host.open(e);
            n.invokeOperation(op);
            list = (AbstractListView) n.child("bos_basedatatreelistf7");
            list.select("billlistap", o1);
            list.ok();
            // An unsaved record is told to save first.
            assertEquals(List.of("tip: 请先保存数据。"), n.notices());
            // The operation log is expected to hold two link-completion entries for the entity.
            assertEquals(2, QueryServiceHelper.query("bos_operationlog", "opdesc",
                    new QFilter[]{new QFilter("bizobj", "=", e), new QFilter("opdesc", "=", customer ? "关联供应商完成。" : "关联客户完成。")}).size());
        }
    }

    @Test
    void copyGetsNormalStatus() {
        Fixture.boot();
        for (String e : BOTH) {
            String status = C.equals(e) ? "customerstatus" : "supplier_status";
            String entity = C.equals(e) ? "bd_customerstatus" : "bd_supplierstatus";
            // Status id 1 numbered "normal" is the value a copy should get; X1 is stored with a
            // different status.
            Host.put(entity, "id", 1L, "number", "normal");
            FormView v = Host.open(e, rec(e, "X1", status, Host.put(entity, "number", "frozen")));
            v.copy();
            // The copy is unsaved (key 0) and its status is reset to id 1.
            assertEquals(List.of(0L, 1L), List.of(v.getModel().getDataEntity().getPkValue(), pk(v, status)));
        }
    }

    @Test
    void linkmanFilterAndTabs() {
        Fixture.boot();
        for (String e : BOTH) {
            FormView v = Host.open(e, rec(e, "X1", "entry_linkman",
                    List.of(m("contactperson", "a"), m("contactperson", "b", "deleteidentity", true))));
            v.tab("tabpageap_linkman");
            // Opening the linkman tab hides rows flagged deleteidentity.
            assertEquals(List.of(1), v.hiddenRows("entry_linkman"));
            v.input("deleteidentity", true, 0);
            assertEquals(List.of(0, 1), v.hiddenRows("entry_linkman"));
            v.input("deleteidentity", false, 0);
            // Ticking a row hides it at once, but unticking does not show it again. Only the
            // unaudit operation reapplies the filter and shows row 0.
            assertEquals(List.of(0, 1), v.hiddenRows("entry_linkman"));
            v.invokeOperation("unaudit");
            assertEquals(List.of(1), v.hiddenRows("entry_linkman"));
            v.tab("tabpageap_inv");
            // Opening the invoice tab updates the three counterpart fields of the side, in this
            // order.
            assertEquals(C.equals(e) ? List.of("invoicecustomerid", "paymentcustomerid", "delivercustomerid")
                    : List.of("invoicesupplierid", "receivingsupplierid", "deliversupplierid"), v.updates());
        }
    }

    @Test
    void bankAccountTypeItems() {
        Fixture.boot();
        List<Object> values = new ArrayList<>();
        Host.<FormView>open(S).comboItems("bankaccounttype").forEach(i -> values.add(i.getValue()));
        // The supplier form offers bank account types "1" to "4", in this order.
        assertEquals(List.of("1", "2", "3", "4"), values);
    }

    @Test
    void bankCurrencyCopiesFocusedRow() {
        Fixture.boot();
        Long cny = Host.put("bd_currency", "number", "CNY");
        FormView v = Host.open(S, rec(S, "X1", "entry_bank", List.of(
                m("payeeaddress", "p0", "agentbank", "g0", "bankaccounttype", "2"), m("payeeaddress", "p1"), m())));
        // Setting a currency on row 1 leaves its own payee address alone.
        v.input("currency", cny, 1);
        assertEquals("p1", v.getModel().getValue("payeeaddress", 1));
        v.focus("entry_bank", 0);
        // Pasting currency from focused row 0 into rows 0 to 2 fills empty row 2 with row 0's
        // payee address, agent bank and account type. Only row 2 is reported as updated.
        v.paste("entry_bank", "currency", cny, cny, cny);
        DynamicObject row = v.getModel().getEntryRowEntity("entry_bank", 2);
        assertEquals(List.of("p0", "g0", "2"), List.of(row.get("payeeaddress"), row.get("agentbank"), row.get("bankaccounttype")));
        assertEquals(List.of("entry_bank#2"), v.updates());
    }
}
