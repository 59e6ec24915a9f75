package kd.bd.master.bdctrl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bd.master.Fixture;
import kd.bos.mvc.FormView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

class MaterialAssignTest {

    @Test
    void j40AssignToOrgs() {
        Fixture.boot();
        Long m = Fixture.material("M1", Fixture.root);
        FormView list = Host.openList("bd_material");
        list.getPageCache().put("createOrg", String.valueOf(Fixture.root));
        list.select("billlistap", m);
        list.click("tbl_material_assign");
        FormView orgs = list.child("bd_materia_assign");
        orgs.click("btnok");
        orgs.select("billlistap", Fixture.org1);
        orgs.click("btnok");
        System.out.println(orgs.notices());
        FormView result = orgs.child("bd_showoperationresult");
        result.getModel().getEntryEntity("listresults").forEach(r -> System.out.println(r.get("name") + "/" + r.get("status") + "/" + r.get("entityname") + "/" + r.get("message")));
        System.out.println(Store.rows("select * from t_bd_material_u"));
    }
}
