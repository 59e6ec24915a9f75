/*
 * Tests the customer group standard list, its lookup list and the business partner list. The group
 * standard list refuses to open or add data until a create org is chosen in its filter, and then
 * checks the modify and new permissions in that org. A lookup list opened on the same entity skips
 * these checks. The partner list hides its new, submit and audit items when the enablebizpartner
 * parameter is 1. Each test boots the fixture and puts one enabled standard.
 */
package kd.bd.master.list;

import static kd.bd.master.Fixture.org1;
import static kd.bd.master.list.MaterialListTest.deny;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bd.master.Fixture;
import kd.bos.bill.BillShowParameter;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;

class OtherListsTest {
    private Long standard;

    @BeforeEach
    void boot() {
        Fixture.boot();
        standard = Host.put("bd_customergroupstandard", "number", "KH01", "name", "客户分类", "enable", "1");
    }

    @Test
    void groupStandardListNeedsOrgAndPermission() {
        // Opened directly, so the notices are not cleared. Index 0 is the first notice from the
        // test's own clicks.
        ListView v = Host.openList("bd_customergroupstandard");
        v.hyperlink(standard);
        v.click("tblnew");
        // With no create org, both the hyperlink and new are refused with the same error, and
        // nothing is shown.
        assertEquals(List.of("error: 请先选择业务组织。", "error: 请先选择业务组织。"), v.notices());
        assertTrue(v.shown().isEmpty());
        // This list takes the org under the key createorg, unlike the useorg of the material list.
        v.filter("filtercontainerap", Map.of("createorg", org1));
        v.hyperlink(standard);
        assertEquals(standard, ((BillShowParameter) v.shown().get(0)).getPkId());
        // The two denied items make the hyperlink report the missing modify permission and new the
        // missing new permission, as notices 2 and 3.
        deny(org1, "bd_customergroupstandard", "4715a0df000000ac");
        deny(org1, "bd_customergroupstandard", "47156aff000000ac");
        v.hyperlink(standard);
        v.click("tblnew");
        assertEquals(List.of("tip: 该用户在当前业务组织下没有修改权限。", "tip: 该用户在当前业务组织下没有新增权限。"),
                v.notices().subList(2, 4));
        assertEquals(1, v.shown().size());
        v.select("billlistap", standard);
        // Disable still runs. Its option carries createOrg, and the row's enable becomes 0.
        v.click("tbldisable");
        assertEquals(org1.toString(), v.lastOperate().getOption().getVariableValue("createOrg"));
        assertEquals("0", v.<BillList>getControl("billlistap").getData().get(0).getString("enable"));
    }

    @Test
    void lookUpSkipsChecks() {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        p.setBillFormId("bd_customergroupstandard");
        // A lookup list over the group standards, opened with no create org chosen.
        p.setLookUp(true);
        ListView v = Host.open(p);
        v.hyperlink(standard);
        v.click("tblnew");
        // Both the hyperlink and new show a form and raise no notice.
        assertTrue(v.notices().isEmpty());
        assertEquals(2, v.shown().size());
    }

    @Test
    void partnerButtonsFollowSwitch() {
        // off is opened before the parameter row exists and on after it. Because off keeps the
        // items visible, the switch is read when a list opens.
        ListView off = Host.openList("bd_bizpartner");
        Host.put("bd_parameter", "number", "enablebizpartner", "value", "1");
        ListView on = Host.openList("bd_bizpartner");
        for (String item : new String[]{"tblnew", "baritemap", "tblsubmit", "tblaudit"}) {
            assertTrue(off.isVisible(item));
            assertFalse(on.isVisible(item));
        }
    }
}
