package kd.bd.master.bdctrl;

import org.junit.jupiter.api.Test;

import kd.bd.master.Fixture;
import kd.bos.mvc.FormView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

class MaterialAssignTest {

    static FormView orgList(Long org, Long... materials) {
        FormView list = Host.openList("bd_material");
        list.getPageCache().put("createOrg", String.valueOf(org));
        list.select("billlistap", (Object[]) materials);
        list.click("tbl_material_assign");
        return list.child("bd_materia_assign");
    }

    static void print(FormView result) {
        result.getModel().getEntryEntity("listresults").forEach(r -> System.out.println(r.get("name") + "/" + r.get("status") + "/" + r.get("entityname") + "/" + r.get("message")));
    }

    @Test
    void j41AssignBizInfo() {
        Fixture.boot();
        Long m = Fixture.material("M1", Fixture.root);
        Long sal = Host.put("bd_materialsalinfo", "masterid", m, "createorg", Fixture.root, "status", "C", "ctrlstrategy", "2");
        Host.put("bd_materialpurchaseinfo", "masterid", m, "createorg", Fixture.root, "status", "C", "ctrlstrategy", "7");
        for (Long o : new Long[]{Fixture.root, Fixture.org1, Fixture.org2}) {
            Host.put("bos_perm_deny", "user", 1L, "org", o, "entity", "bd_materialinventoryinfo", "permitem", "80513208000000ac");
        }
        FormView orgs = orgList(Fixture.root, m);
        orgs.input("handlerassign", true);
        orgs.select("billlistap", Fixture.org1);
        orgs.click("btnok");
        System.out.println(orgs.notices());
        print(orgs.child("bd_showoperationresult"));
        System.out.println(Store.rows("select * from t_bd_materialsalinfo_u"));
    }

    @Test
    void j42GenerateBizInfo() {
        Fixture.boot();
        Long m = Fixture.material("M1", Fixture.root);
        Host.put("bd_materialsalinfo", "masterid", m, "createorg", Fixture.root, "status", "C", "ctrlstrategy", "7");
        for (Long o : new Long[]{Fixture.root, Fixture.org1}) {
            Host.put("bos_bdctrl_strategy", "entity", "bd_materialsalinfo", "org", o, "ctrlstrategy", "7");
        }
        FormView orgs = orgList(Fixture.root, m);
        orgs.input("handlergengerate", true);
        orgs.input("selectall", false);
        orgs.input("bd_materialsalinfo", true);
        orgs.input("operation", "1");
        orgs.select("billlistap", Fixture.org1);
        orgs.click("btnok");
        System.out.println(orgs.notices());
        print(orgs.child("bd_showoperationresult"));
        System.out.println(Store.rows("select * from t_bd_materialsalinfo"));
    }

    @Test
    void j43Unassigned() {
        Fixture.boot();
        Long m1 = Fixture.material("M1", Fixture.root);
        Long m2 = Fixture.material("M2", Fixture.root);
        Long m3 = Fixture.material("X3", Fixture.org1);
        FormView list = Host.openList("bd_material");
        list.getPageCache().put("createOrg", String.valueOf(Fixture.root));
        list.select("billlistap", m1);
        list.click("tbl_material_unassign_search");
        FormView q = list.child("bd_material_unassig_query");
        q.treeClick("treeviewap", String.valueOf(Fixture.org1));
        q.search("searchap", "M");
        q.search("searchap_tree", "华南");
        q.select("billlistap", m2);
        q.click("btn_assign");
        System.out.println(q.notices());
        print(q.child("bd_showoperationresult"));
        q.input("assignorg", Fixture.org1);
        q.treeClick("treeviewap", String.valueOf(Fixture.org2));
    }

    @Test
    void j43Old() {
        Fixture.boot();
        Store.exec("update t_bd_ctrlentity set fnewmodel = '0'");
        Long m1 = Fixture.material("M1", Fixture.root);
        Long m2 = Fixture.material("M2", Fixture.root);
        Long m3 = Host.put("bd_material", "masterid", 0L, "number", "X3", "createorg", Fixture.org1, "status", "C", "ctrlstrategy", "2");
        Store.exec("update t_bd_material set fmasterid = fid");
        Store.exec("insert into t_bd_material_u select fid, fcreateorgid from t_bd_material");
        FormView list = Host.openList("bd_material");
        list.getPageCache().put("createOrg", String.valueOf(Fixture.root));
        list.select("billlistap", m1);
        list.click("tbl_material_unassign_search");
        FormView q = list.child("bd_material_unassig_query");
        q.treeClick("treeviewap", String.valueOf(Fixture.org1));
        q.input("assignorg", Fixture.org1);
        q.treeClick("treeviewap", String.valueOf(Fixture.org2));
    }
}
