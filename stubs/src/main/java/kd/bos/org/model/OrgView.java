// Stand-in for the kd.bos platform: one org view as its structure rows (t_org_structure) describe it.
package kd.bos.org.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** The orgs of one view with their parent, control-unit, frozen and enabled flags, read from the store. */
public final class OrgView {

    /** An org as it stands in the view. */
    public static final class Unit {
        public long id;
        public long parent;
        public String number;
        public String name;
        public boolean ctrlUnit;
        public boolean frozen;
        public boolean enabled;
    }

    private final Map<Long, Unit> units = new LinkedHashMap<>();

    private OrgView() {
    }

    /** The view of the given id (bos_org_viewschema); empty when no org stands in it. */
    public static OrgView of(long viewId) {
        OrgView view = new OrgView();
        SqlBuilder sql = new SqlBuilder().append("select s.forgid, s.fparentid, s.fisctrlunit, s.fisfreeze,"
                + " o.fnumber, o.fname, o.fenable from t_org_structure s join t_org o on o.fid = s.forgid"
                + " where s.fviewid = ? order by o.fnumber", viewId);
        DB.query(DBRoute.basedata, sql, rs -> {
            while (rs.next()) {
                Unit unit = new Unit();
                unit.id = rs.getLong("forgid");
                unit.parent = rs.getLong("fparentid");
                unit.number = rs.getString("fnumber");
                unit.name = rs.getString("fname");
                unit.ctrlUnit = "1".equals(rs.getString("fisctrlunit"));
                unit.frozen = "1".equals(rs.getString("fisfreeze"));
                unit.enabled = "1".equals(rs.getString("fenable"));
                view.units.put(unit.id, unit);
            }
            return null;
        });
        return view;
    }

    /** The view of the given number; empty when no view has that number. */
    public static OrgView of(String viewNumber) {
        DynamicObject row = QueryServiceHelper.queryOne("bos_org_viewschema", "id",
                new QFilter[]{new QFilter("number", "=", viewNumber)});
        return of(row == null ? 0L : row.getLong("id"));
    }

    public Unit unit(long orgId) {
        return units.get(orgId);
    }

    /** The org's superiors from the top of the view down to its parent. */
    public List<Long> superiors(long orgId) {
        List<Long> chain = new ArrayList<>();
        Unit unit = units.get(orgId);
        while (unit != null && units.containsKey(unit.parent) && !chain.contains(unit.parent)) {
            chain.add(0, unit.parent);
            unit = units.get(unit.parent);
        }
        return chain;
    }

    /** Whether the org stands anywhere below the superior. */
    public boolean isBelow(long orgId, long superiorId) {
        return superiors(orgId).contains(superiorId);
    }

    /** The org and the orgs anywhere below it. */
    public List<Long> subtree(long orgId) {
        List<Long> ids = new ArrayList<>();
        units.keySet().stream().filter(id -> id == orgId || isBelow(id, orgId)).forEach(ids::add);
        return ids;
    }

    /** The first org of the view without a parent in it, or null. */
    public Unit root() {
        return units.values().stream().filter(u -> !units.containsKey(u.parent)).findFirst().orElse(null);
    }

    /** The orgs directly below the org, by number. */
    public List<Unit> children(long orgId) {
        List<Unit> children = new ArrayList<>();
        for (Unit unit : units.values()) {
            if (unit.parent == orgId && unit.id != orgId) {
                children.add(unit);
            }
        }
        return children;
    }
}
