// Stand-in for the kd.bos platform: the start, the host's part only: data in the store, then a user's clicks.
package kd.bos.standin;

import java.util.List;
import java.util.Map;

import kd.bos.mvc.FormView;

/** Saves a customer, then assigns a material to an org from the material list and prints the result form. */
public final class Example {
    private Example() {
    }

    public static void main(String[] args) {
        Host.boot();
        Long view = Host.put("bos_org_viewschema", "number", "16", "name", "基础资料视图", "treetype", "16");
        Long root = org(view, "100", "总部", 0L);
        Long east = org(view, "101", "华东公司", root);
        org(view, "102", "华南公司", root);
        Host.put("bos_bdctrl_entity", "entity", "bd_material", "ctrlview", view);
        Host.put("bos_bdctrl_strategy", "entity", "bd_material", "org", root, "ctrlstrategy", "2");
        Long bolt = material("M001", "螺栓", root);
        material("M002", "螺母", root);

        FormView customer = Host.open("bd_customer");
        customer.input("createorg", root);
        customer.input("number", "C001");
        customer.input("name", "上海客户");
        customer.invokeOperation("save");

        FormView list = Host.openList("bd_material");
        list.filter("filtercontainerap", Map.of("useorg", root));
        list.select("billlistap", bolt);
        list.click("tbl_material_assign");
        FormView orgs = list.child("bd_materia_assign");
        orgs.select("billlistap", east);
        orgs.click("btnok");

        System.out.println("customer: " + customer.notices());
        System.out.println("assignment: " + orgs.notices());
        orgs.child("bd_showoperationresult").getModel().getEntryEntity("listresults").forEach(row -> System.out
                .println("result: " + row.getString("entityname") + " | " + row.getString("message")));
    }

    private static Long org(Long view, String number, String name, Long parent) {
        return Host.put("bos_org", "number", number, "name", name, "enable", true, "structure",
                List.of(Map.of("view", view, "parent", parent, "isctrlunit", true, "viewenable", true)));
    }

    private static Long material(String number, String name, Long org) {
        Long id = Store.nextId();
        return Host.put("bd_material", "id", id, "masterid", id, "number", number, "name", name, "createorg", org,
                "status", "C", "enable", "1", "ctrlstrategy", "2");
    }
}
