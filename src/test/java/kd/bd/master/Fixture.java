/*
 * Shared base data for the job tests. boot starts the Host and stores one org view, a three-org
 * tree (root over org1 and org2), and control settings that put bd_material under that view with
 * strategy "2" at root. org and material add single records whose ids are returned. The static
 * fields hold the ids for tests, so boot must run before they are read and before org is called,
 * since org reads view.
 */
package kd.bd.master;

import java.util.List;
import java.util.Map;

import kd.bos.standin.Host;
import kd.bos.standin.Store;

/**
 * Test data the job tests share: one org view with a tree of enabled control-unit orgs, the control
 * settings of bd_material and audited materials.
 */
public final class Fixture {
    /**
     * Id of the org view that every org's structure row and the material control setting point to.
     */
    public static Long view;
    /** root is the parent of org1 and org2. */
    public static Long root;
    public static Long org1;
    public static Long org2;

    private Fixture() {
    }

    /** Boots the host and puts the org tree and the material control settings in the store. */
    public static void boot() {
        Host.boot();
        view = Host.put("bos_org_viewschema", "number", "16", "name", "基础资料视图", "treetype", "16");
        // 0L marks the root as having no parent.
        root = org("100", "总部", 0L);
        org1 = org("101", "华东公司", root);
        org2 = org("102", "华南公司", root);
        Host.put("bos_bdctrl_entity", "entity", "bd_material", "ctrlview", view, "newmodel", true);
        Host.put("bos_bdctrl_strategy", "entity", "bd_material", "org", root, "ctrlstrategy", "2");
    }

    /** An enabled org that is a control unit of the view (its own view org), under the parent (0 for none). */
    public static Long org(String number, String name, Long parent) {
        // The id is drawn before the put so that vieworg can point at the org itself.
        Long id = Store.nextId();
        return Host.put("bos_org", "id", id, "number", number, "name", name, "enable", true, "structure",
                List.of(Map.of("view", view, "parent", parent, "isctrlunit", true, "viewenable", true,
                        "vieworg", id)));
    }

    /** An audited, enabled material of the org under free assignment ("2"), its own master. */
    public static Long material(String number, Long org) {
        // masterid is set to the same id, which makes the material its own master.
        Long id = Store.nextId();
        return Host.put("bd_material", "id", id, "masterid", id, "number", number, "name", "物料" + number,
                "createorg", org, "status", "C", "enable", "1", "ctrlstrategy", "2");
    }
}
