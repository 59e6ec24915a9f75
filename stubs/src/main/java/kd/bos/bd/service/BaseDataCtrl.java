// Stand-in for the kd.bos platform: the base data control rules, computed from the control tables and the data.
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.org.model.OrgView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Meta;

/**
 * Control settings per entity (bos_bdctrl_entity; business info without a row of its own follows the entity its
 * master id refers to), strategies per entity and create org (bos_bdctrl_strategy;
 * a data row's own ctrlstrategy field wins when it has one), the use table TABLE_U and the control view's
 * org structure. Strategy "1" (gradual): the create org or an org using the data assigns to orgs below itself;
 * "2" (free): the create org assigns to any control unit of the view; any other code is not assignable.
 */
public final class BaseDataCtrl {

    /** A reason that leaves the pair out without reporting it. */
    static final String SKIP = "";

    private BaseDataCtrl() {
    }

    /** A data row as the rules see it. */
    static final class Data {
        long id;
        String number;
        long createOrg;
        String strategy;
        String status;
    }

    /** The outcome of checking an assignment: a whole-call error, or refused and accepted (data, org) pairs. */
    static final class Check {
        String error;
        final Map<Long, Map<Long, String>> refused = new LinkedHashMap<>();
        final List<Object[]> accepted = new ArrayList<>();
    }

    /** A boolean of the entity's control settings; false when the entity has no settings row. */
    public static boolean flag(String entity, String key) {
        DynamicObject row = settings(entity, key);
        return row != null && row.getBoolean(key);
    }

    /** A text of the entity's control settings, or null. */
    public static String text(String entity, String key) {
        DynamicObject row = settings(entity, key);
        return row == null ? null : row.getString(key);
    }

    /** The id of the entity's control view, or null when none is set. */
    public static Long ctrlViewId(String entity) {
        DynamicObject row = settings(entity, "ctrlview");
        return row == null || row.getLong("ctrlview") == 0 ? null : row.getLong("ctrlview");
    }

    /** The strategy code set for the entity and org, or null. */
    public static String strategy(String entity, Long orgId) {
        DynamicObject row = QueryServiceHelper.queryOne("bos_bdctrl_strategy", "ctrlstrategy",
                new QFilter[]{new QFilter("entity", "=", entity), new QFilter("org", "=", orgId)});
        return row == null ? null : row.getString("ctrlstrategy");
    }

    /** The master id property: the file's "masterid" key, else a field called masterid; null when none. */
    public static String masterIdProp(String entity) {
        Meta.Def def = Meta.def(entity);
        if (def == null) {
            return null;
        }
        String prop = def.raw.getString("masterid");
        return prop != null ? prop : def.fields.keySet().stream().filter("masterid"::equalsIgnoreCase).findFirst().orElse(null);
    }

    /** The type of the entity's field (any case), or null. */
    public static String fieldType(String entity, String field) {
        Meta.Def def = Meta.def(entity);
        return def == null || field == null ? null : def.fields.entrySet().stream()
                .filter(e -> e.getKey().equalsIgnoreCase(field)).map(Map.Entry::getValue).findFirst().orElse(null);
    }

    /** The entity a reference field of the entity refers to, or null when the field is no reference. */
    public static String refOf(String entity, String field) {
        String type = fieldType(entity, field);
        return type != null && Meta.isRef(type) ? Meta.argument(type) : null;
    }

    /** The entity's use table, TABLE_U. */
    static String useTable(String entity) {
        return Meta.def(entity).table + "_U";
    }

    /** The data the org may use: created by it, or assigned to it in the use table. */
    public static QFilter useFilter(String entity, Long orgId) {
        QFilter used = new QFilter("id", "in", usedBy(entity, orgId));
        return fieldType(entity, "createorg") == null ? used : new QFilter("createorg", "=", orgId).or(used);
    }

    /** Ids of the entity's data assigned to the org in the use table. */
    static Set<Long> usedBy(String entity, long orgId) {
        SqlBuilder sql = new SqlBuilder().append("select fdataid from " + useTable(entity) + " where fuseorgid = ?", orgId);
        return DB.query(DBRoute.basedata, sql, rs -> {
            Set<Long> ids = new HashSet<>();
            while (rs.next()) {
                ids.add(rs.getLong(1));
            }
            return ids;
        });
    }

    /** Data id -> the orgs it is assigned to in the use table. */
    static Map<Long, Set<Long>> users(String entity, Collection<Long> dataIds) {
        Map<Long, Set<Long>> users = new HashMap<>();
        if (!dataIds.isEmpty()) {
            SqlBuilder sql = new SqlBuilder().append("select fdataid, fuseorgid from " + useTable(entity) + " where")
                    .appendIn("fdataid", dataIds);
            DB.query(DBRoute.basedata, sql, rs -> {
                while (rs.next()) {
                    users.computeIfAbsent(rs.getLong(1), k -> new HashSet<>()).add(rs.getLong(2));
                }
                return null;
            });
        }
        return users;
    }

    /** The entity's data rows the filter selects, by id. */
    static Map<Long, Data> data(String entity, QFilter filter) {
        boolean own = fieldType(entity, "ctrlstrategy") != null;
        boolean status = fieldType(entity, "status") != null;
        boolean number = fieldType(entity, "number") != null;
        String fields = "id, createorg" + (own ? ", ctrlstrategy" : "") + (status ? ", status" : "") + (number ? ", number" : "");
        Map<Long, Data> data = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, fields, new QFilter[]{filter})) {
            Data d = new Data();
            d.id = row.getLong("id");
            d.createOrg = row.getLong("createorg");
            d.number = number ? row.getString("number") : String.valueOf(d.id);
            d.status = status ? row.getString("status") : null;
            d.strategy = own ? row.getString("ctrlstrategy") : null;
            if (d.strategy == null || d.strategy.trim().isEmpty()) {
                d.strategy = strategy(entity, d.createOrg);
            }
            data.put(d.id, d);
        }
        return data;
    }

    /** Why the org may not assign the data, or null when it may. */
    static String assignReason(Data d, long assignOrgId, Set<Long> users) {
        if (d.status != null && !"C".equals(d.status)) {
            return "数据未审核。";
        }
        if (!"1".equals(d.strategy) && !"2".equals(d.strategy)) {
            return "控制策略不允许分配。";
        }
        if (d.createOrg != assignOrgId && !("1".equals(d.strategy) && users.contains(assignOrgId))) {
            return "分配组织不是数据的创建组织。";
        }
        return null;
    }

    /** Checks each (data, org) pair; without validation only pairs already in use are left out. */
    static Check check(String entity, Long useOrgId, Set<Long> dataIds, Set<Long> orgIds, boolean validate) {
        Check check = new Check();
        Meta.Def def = Meta.def(entity);
        Long viewId = ctrlViewId(entity);
        if (def == null || def.table == null || fieldType(entity, "createorg") == null) {
            check.error = String.format("“%s”不是可分配的基础资料。", entity);
        } else if (viewId == null) {
            check.error = "基础资料没有设置管控视图。";
        } else if (dataIds.isEmpty() || orgIds.isEmpty()) {
            check.error = "没有要分配的数据或组织。";
        }
        if (check.error != null) {
            return check;
        }
        OrgView view = OrgView.of(viewId);
        Map<Long, Data> data = data(entity, new QFilter("id", "in", dataIds));
        Map<Long, Set<Long>> users = users(entity, dataIds);
        for (Long dataId : dataIds) {
            Data d = data.get(dataId);
            Set<Long> used = users.getOrDefault(dataId, Set.of());
            String dataReason = d == null ? "数据不存在。" : validate ? assignReason(d, useOrgId, used) : null;
            for (Long orgId : orgIds) {
                String reason = dataReason != null ? dataReason : targetReason(view, d, orgId, useOrgId, used, validate);
                if (reason == null) {
                    check.accepted.add(new Object[]{dataId, orgId});
                } else if (!reason.isEmpty()) {
                    check.refused.computeIfAbsent(dataId, k -> new LinkedHashMap<>()).put(orgId, reason);
                }
            }
        }
        return check;
    }

    private static String targetReason(OrgView view, Data d, long orgId, long useOrgId, Set<Long> used, boolean validate) {
        if (d.createOrg == orgId || used.contains(orgId)) {
            return validate ? "组织已使用该数据。" : SKIP;
        }
        if (!validate) {
            return null;
        }
        OrgView.Unit unit = view.unit(orgId);
        if (unit == null || !unit.ctrlUnit) {
            return "组织不是管控视图中的管控单元。";
        }
        if (unit.frozen || !unit.enabled) {
            return "组织已禁用或封存。";
        }
        if ("1".equals(d.strategy) && !view.isBelow(orgId, useOrgId)) {
            return "逐级分配只能分配给分配组织的下级组织。";
        }
        return null;
    }

    /** What an assignment with validation would refuse, as a response; nothing is assigned. */
    public static BaseDataResponse validate(String entity, Long useOrgId, Set<Long> dataIds, Set<Long> orgIds) {
        return response(check(entity, useOrgId, dataIds, orgIds, true));
    }

    /** Success when nothing is refused; else the error message or the refused pairs. */
    static BaseDataResponse response(Check check) {
        BaseDataResponse response = new BaseDataResponse(check.error == null && check.refused.isEmpty(), check.error);
        response.setResult(check.refused);
        return response;
    }

    /** Writes the accepted pairs into the use table. */
    static void insert(String entity, List<Object[]> pairs) {
        if (!pairs.isEmpty()) {
            DB.executeBatch(DBRoute.basedata, "insert into " + useTable(entity) + " (fdataid, fuseorgid) values (?, ?)", pairs);
        }
    }

    /** One message per data the org may not assign ("number: reason"); empty when all may be assigned. */
    public static List<String> preCheck(String entity, long orgId, List<Long> dataIds) {
        List<String> messages = new ArrayList<>();
        if (ctrlViewId(entity) == null) {
            messages.add("基础资料没有设置管控视图。");
            return messages;
        }
        Map<Long, Data> data = data(entity, new QFilter("id", "in", dataIds));
        Map<Long, Set<Long>> users = users(entity, dataIds);
        for (Long id : dataIds) {
            Data d = data.get(id);
            String reason = d == null ? "数据不存在。" : assignReason(d, orgId, users.getOrDefault(id, Set.of()));
            if (reason != null) {
                messages.add(String.format("“%s”：%s", d == null ? id : d.number, reason));
            }
        }
        return messages;
    }

    /** The entity's settings row; an entity without one whose master id refers to another takes that one's. */
    private static DynamicObject settings(String entity, String key) {
        DynamicObject row = QueryServiceHelper.queryOne("bos_bdctrl_entity", key, new QFilter[]{new QFilter("entity", "=", entity)});
        String master = refOf(entity, masterIdProp(entity));
        return row != null || master == null || master.equalsIgnoreCase(entity) ? row : settings(master, key);
    }
}
