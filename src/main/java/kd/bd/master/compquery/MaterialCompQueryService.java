/*
 * Builds the material comprehensive query. For each material of one creating organization and each
 * use organization, it works out a status code for the material itself and for every selected
 * business-information entity. `query` validates the parameters, loads the materials and chooses
 * the organizations per material. It then loads each entity's records once, grouped by master id
 * and usable organization, and builds one row per material and organization through `row` and
 * `status`. Usable organizations come from `usableOrgs`, which adds the assignment table to the
 * creating organization. `BIZ_INFOS` defines which entities are allowed and which
 * organization-function and material-switch fields are checked.
 */
package kd.bd.master.compquery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.IntConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 物料综合查询服务
 * 状态码：-1 正常，0 异常数据，1 重复数据，2 未审核，3 已禁用，4 组织无对应职能，5 物料未开启对应开关，6 无数据
 */
public class MaterialCompQueryService {

    private static final String SYSTEM_TYPE = "bd-master-formplugin";
    private static final String MATERIAL = "bd_material";
    /** 结果行数上限（组织数×物料数） */
    private static final int MAX_ROWS = 30000;
    /** 业务信息 -> {名称, 组织职能字段（bos_org）, 物料开关字段（bd_material）}，null 为不校验 */
    private static final Map<String, String[]> BIZ_INFOS = new LinkedHashMap<>();

    static {
        BIZ_INFOS.put("bd_materialpurchaseinfo", new String[]{"采购信息", "ispurchase", "ispurchase"});
        BIZ_INFOS.put("bd_materialsalinfo", new String[]{"销售信息", "issale", "issale"});
        BIZ_INFOS.put("bd_materialinventoryinfo", new String[]{"库存信息", "isinventory", "isinventory"});
        BIZ_INFOS.put("bd_materialmftinfo", new String[]{"生产信息", "isproduce", "isproduce"});
        BIZ_INFOS.put("bd_inspect_cfg", new String[]{"质检信息", "isinspect", "isinspect"});
        // Calculation info has no material switch, so it can reach 4 but never 5. Plan info has
        // neither check and goes straight to its records.
        BIZ_INFOS.put("bd_materialcalinfo", new String[]{"核算信息", "isaccounting", null});
        BIZ_INFOS.put("mpdm_materialplan", new String[]{"计划信息", null, null});
    }

    /**
     * 查询物料在各使用组织下的业务信息状态，同一物料的行相邻
     *
     * @param param    查询参数
     * @param progress 进度（百分比）回调
     * @return 结果行
     */
    public List<CompQueryResultRow> query(CompQueryParam param, IntConsumer progress) {
        // A null callback becomes a no-op, so the progress calls below need no null checks.
        IntConsumer report = progress == null ? p -> { } : progress;
        if (param.getCreateOrgId() == null) {
            throw new KDBizException(text("创建组织不能为空。", "MaterialCompQueryService_0"));
        }
        List<String> bizEntities = new ArrayList<>();
        // Null entries are skipped, repeats are kept once in first-seen order, and any key outside
        // `BIZ_INFOS` aborts the query. A null list computes only the material status.
        for (String entity : param.getSelectedBizEntities() == null ? List.<String>of() : param.getSelectedBizEntities()) {
            if (entity != null && !BIZ_INFOS.containsKey(entity)) {
                throw new KDBizException(text("不支持的业务信息：", "MaterialCompQueryService_1") + entity);
            }
            if (entity != null && !bizEntities.contains(entity)) {
                bizEntities.add(entity);
            }
        }
        List<DynamicObject> materials = queryMaterials(param);
        report.accept(10);
        Map<Long, Set<Long>> materialOrgs = usableOrgs(MATERIAL, materials);
        Map<Long, Collection<Long>> rowOrgs = new HashMap<>();
        long rowCount = 0;
        for (DynamicObject material : materials) {
            // With no use organizations given, each material gets its own usable organizations.
            // Otherwise every material is paired with the whole given set, so rows appear even
            // where the material is not usable, which gives material status 6.
            Collection<Long> orgs = param.getUseOrgIds() == null || param.getUseOrgIds().isEmpty()
                    ? materialOrgs.getOrDefault(material.getLong("id"), Set.of()) : param.getUseOrgIds();
            rowOrgs.put(material.getLong("id"), orgs);
            rowCount += orgs.size();
        }
        // The limit is checked before any business records are loaded. For example, 200 materials
        // in 151 organizations gives 30200 rows and fails.
        if (rowCount > MAX_ROWS) {
            throw new KDBizException(text("查询数据量超过3万条（组织数×物料数），请缩小查询范围。", "MaterialCompQueryService_2"));
        }
        Set<Long> orgIds = new TreeSet<>();
        rowOrgs.values().forEach(orgIds::addAll);
        Map<Long, DynamicObject> orgs = new HashMap<>();
        // Organizations missing from `bos_org` are absent from this map, so `status` receives null
        // and reports 4 wherever a function field is checked.
        QueryServiceHelper.query("bos_org", "id, number, ispurchase, issale, isinventory, isproduce, isinspect, isaccounting",
                new QFilter[]{new QFilter("id", "in", orgIds)}).forEach(org -> orgs.put(org.getLong("id"), org));
        // 实体 -> 主档 -> 组织 -> 可用记录
        Map<String, Map<Long, Map<Long, List<DynamicObject>>>> records = new HashMap<>();
        List<String> entities = new ArrayList<>(bizEntities);
        // The material entity is loaded first and always, because `status` reads its records to
        // derive the material status.
        entities.add(0, MATERIAL);
        for (int i = 0; i < entities.size(); i++) {
            records.put(entities.get(i), records(entities.get(i), materials));
            // Progress moves from 10 to 90 in equal integer steps. With three entities it reports
            // 36, 63 and then 90.
            report.accept(10 + 80 * (i + 1) / entities.size());
        }
        List<CompQueryResultRow> rows = new ArrayList<>();
        for (DynamicObject material : materials) {
            List<Long> useOrgs = new ArrayList<>(rowOrgs.get(material.getLong("id")));
            // Organizations are ordered by code; ids not found in `bos_org` sort first under the
            // empty string.
            useOrgs.sort(Comparator.comparing(id -> orgs.containsKey(id) ? orgs.get(id).getString("number") : ""));
            for (Long orgId : useOrgs) {
                CompQueryResultRow row = row(material, orgId, orgs.get(orgId), bizEntities, records);
                // A row is kept when any of its non-null status codes is among the selected
                // methods, so selecting "6" keeps rows with any missing data.
                if (param.getFilterMethods() == null || param.getFilterMethods().isEmpty()
                        || statuses(row).stream().anyMatch(param.getFilterMethods()::contains)) {
                    rows.add(row);
                }
            }
        }
        report.accept(100);
        return rows;
    }

    /** 创建组织的物料：指定ID列表优先，否则按编码范围（字符串比较），均未指定时取全部，按编码排序 */
    private List<DynamicObject> queryMaterials(CompQueryParam param) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("createorg", "=", param.getCreateOrgId()));
        // Duplicate ids are removed first, so the count check below compares against distinct ids.
        Set<Long> ids = param.getMaterialIds() == null ? Set.of() : new LinkedHashSet<>(param.getMaterialIds());
        if (!ids.isEmpty()) {
            filters.add(new QFilter("id", "in", ids));
        } else {
            String from = number(param.getMaterialFromNumber(), param.getMaterialFromId());
            String to = number(param.getMaterialToNumber(), param.getMaterialToId());
            // A range is applied only when a start code resolves; an end code without a start adds
            // no range filter.
            if (from != null) {
                filters.add(new QFilter("number", ">=", from));
                filters.add(new QFilter("number", "<=", to == null ? from : to));
            }
        }
        List<DynamicObject> materials = new ArrayList<>(QueryServiceHelper.query(MATERIAL,
                "id, number, name, modelnum, ctrlstrategy, masterid, createorg, ispurchase, issale, isinventory, isproduce, isinspect",
                filters.toArray(new QFilter[0]), "number"));
        // Fewer results than requested ids means some ids were deleted or belong to another
        // creating organization, and the whole query stops.
        if (materials.size() < ids.size()) {
            throw new KDBizException(text("所选物料已删除或不属于该创建组织，请重新选择。", "MaterialCompQueryService_3"));
        }
        return materials;
    }

    private String number(String number, Long id) {
        // An explicit code wins over the id; an id that matches no material yields null.
        if (number != null || id == null) {
            return number;
        }
        DynamicObject material = QueryServiceHelper.queryOne(MATERIAL, "number", new QFilter[]{new QFilter("id", "=", id)});
        return material == null ? null : material.getString("number");
    }

    /** 物料的主档ID，未设置时为自身 */
    private static long master(DynamicObject material) {
        // A `masterid` of 0 means the material is its own master, so records are matched by that
        // id.
        return material.getLong("masterid") == 0L ? material.getLong("id") : material.getLong("masterid");
    }

    /** 实体中属于这些物料主档的记录，按主档、可用组织（创建组织及分配到的组织）归集 */
    private Map<Long, Map<Long, List<DynamicObject>>> records(String entity, List<DynamicObject> materials) {
        Set<Long> masters = new LinkedHashSet<>();
        materials.forEach(m -> masters.add(master(m)));
        List<DynamicObject> found = new ArrayList<>(QueryServiceHelper.query(entity,
                "id, masterid, createorg, status, enable, ctrlstrategy", new QFilter[]{new QFilter("masterid", "in", masters)}));
        Map<Long, Set<Long>> usable = usableOrgs(entity, found);
        Map<Long, Map<Long, List<DynamicObject>>> byMaster = new HashMap<>();
        for (DynamicObject record : found) {
            // A record is filed under every organization it is usable in. One record can therefore
            // appear in several organizations, and two records of the same master usable in one
            // organization form a list of two, which `status` reports as 1.
            for (Long orgId : usable.get(record.getLong("id"))) {
                byMaster.computeIfAbsent(record.getLong("masterid"), k -> new HashMap<>())
                        .computeIfAbsent(orgId, k -> new ArrayList<>()).add(record);
            }
        }
        return byMaster;
    }

    /** 记录ID -> 可用组织：创建组织及使用表中分配到的组织 */
    private Map<Long, Set<Long>> usableOrgs(String entity, List<DynamicObject> data) {
        Map<Long, Set<Long>> orgs = new HashMap<>();
        // Each id starts with its creating organization in a sorted set, so an assignment row for
        // that same organization adds nothing.
        data.forEach(d -> orgs.computeIfAbsent(d.getLong("id"), k -> new TreeSet<>()).add(d.getLong("createorg")));
        // Assignments are read straight from the entity's table alias with the `_U` suffix, as
        // pairs of data id and use organization.
        SqlBuilder sql = new SqlBuilder()
                .append("select fdataid, fuseorgid from " + MetadataServiceHelper.getDataEntityType(entity).getAlias() + "_U where")
                .appendIn("fdataid", orgs.keySet());
        return DB.query(DBRoute.basedata, sql, rs -> {
            while (rs.next()) {
                // Each `fdataid` comes from the key set used in the `IN` clause, so the lookup
                // finds an entry. The same map is returned with the assignments added.
                orgs.get(rs.getLong(1)).add(rs.getLong(2));
            }
            return orgs;
        });
    }

    private CompQueryResultRow row(DynamicObject material, Long orgId, DynamicObject org, List<String> bizEntities,
            Map<String, Map<Long, Map<Long, List<DynamicObject>>>> records) {
        CompQueryResultRow row = new CompQueryResultRow();
        row.setMaterialId(material.getLong("id"));
        row.setMaterialName(material.getString("name"));
        row.setModelNumber(material.getString("modelnum"));
        row.setCtrlStrategy(strategyName(material.getString("ctrlstrategy")));
        row.setUseOrgId(orgId);
        List<String> desc = new ArrayList<>();
        // The material row is checked with `materialUsed` set to true and no function or switch
        // test, because it has no `BIZ_INFOS` entry.
        String materialStatus = status(MATERIAL, material, orgId, org, records, true, desc);
        row.setMaterialStatus(materialStatus);
        for (String entity : bizEntities) {
            // Business information is treated as unusable only when the material itself has no
            // record usable in this organization.
            String status = status(entity, material, orgId, org, records, !"6".equals(materialStatus), desc);
            switch (entity) {
                case "bd_materialpurchaseinfo": row.setPurchaseStatus(status); break;
                case "bd_materialsalinfo": row.setSaleStatus(status); break;
                case "bd_materialinventoryinfo": row.setInventoryStatus(status); break;
                case "bd_materialmftinfo": row.setMftStatus(status); break;
                case "bd_inspect_cfg": row.setInspectStatus(status); break;
                case "bd_materialcalinfo": row.setCalcStatus(status); break;
                // Entities were validated in `query`, so only `mpdm_materialplan` reaches the
                // default branch.
                default: row.setPlanStatus(status); break;
            }
        }
        // All anomalies from the material and its business information are joined into one text;
        // no anomaly leaves it null.
        row.setAbnormalDesc(desc.isEmpty() ? null : String.join("；", desc));
        return row;
    }

    /**
     * 物料或一个业务信息在组织下的状态：先看组织职能(4)和物料开关(5)，再看记录：无(6)、多条(1)、
     * 异常(0：分配来的记录控制策略不是自由/逐级分配，或业务信息的物料在该组织不可用)、禁用(3)、未审核(2)，否则正常(-1)
     */
    private String status(String entity, DynamicObject material, Long orgId, DynamicObject org,
            Map<String, Map<Long, Map<Long, List<DynamicObject>>>> records, boolean materialUsed, List<String> desc) {
        String[] biz = BIZ_INFOS.get(entity);
        // Business-information names are localized with the entity number plus `_name` as the
        // resource key.
        String name = biz == null ? text("物料", "MaterialCompQueryService_4") : text(biz[0], entity + "_name");
        // An organization not found counts as lacking the function.
        if (biz != null && biz[1] != null && (org == null || !org.getBoolean(biz[1]))) {
            return "4";
        }
        if (biz != null && biz[2] != null && !material.getBoolean(biz[2])) {
            return "5";
        }
        // Missing levels in the nested map mean no usable record, which yields 6.
        List<DynamicObject> found = records.get(entity).getOrDefault(master(material), Map.of())
                .getOrDefault(orgId, List.of());
        if (found.isEmpty()) {
            return "6";
        }
        if (found.size() > 1) {
            desc.add(name + text("存在多条数据：", "MaterialCompQueryService_5") + found.size());
            return "1";
        }
        DynamicObject record = found.get(0);
        String strategy = record.getString("ctrlstrategy");
        // A record usable here but created elsewhere must use strategy 1 or 2. For example, a
        // purchase record created by another organization with strategy 7 gives 0 and the
        // description "采购信息控制策略不允许分配：私有".
        if (record.getLong("createorg") != orgId && !"1".equals(strategy) && !"2".equals(strategy)) {
            desc.add(name + text("控制策略不允许分配：", "MaterialCompQueryService_6") + strategyName(strategy));
            return "0";
        }
        if (!materialUsed) {
            desc.add(name + text("对应的物料在该组织不可用", "MaterialCompQueryService_7"));
            return "0";
        }
        // The checks run in order, so a record that is both disabled and unaudited reports 3. Only
        // audit status `C` gives -1.
        if ("0".equals(record.getString("enable"))) {
            return "3";
        }
        return "C".equals(record.getString("status")) ? "-1" : "2";
    }

    private static List<String> statuses(CompQueryResultRow row) {
        List<String> statuses = new ArrayList<>();
        // Status fields of unselected entities are null and are left out of the filter match.
        for (String status : new String[]{row.getMaterialStatus(), row.getPurchaseStatus(), row.getSaleStatus(),
                row.getInventoryStatus(), row.getMftStatus(), row.getInspectStatus(), row.getCalcStatus(),
                row.getPlanStatus()}) {
            if (status != null) {
                statuses.add(status);
            }
        }
        return statuses;
    }

    private static String strategyName(String code) {
        if ("2".equals(code)) {
            return text("自由分配", "MaterialCompQueryService_8");
        }
        if ("1".equals(code)) {
            return text("逐级分配", "MaterialCompQueryService_9");
        }
        // Codes other than 1, 2 and 7 are shown as the raw code, and null stays null.
        return "7".equals(code) ? text("私有", "MaterialCompQueryService_10") : code;
    }

    private static String text(String text, String key) {
        return ResManager.loadKDString(text, key, SYSTEM_TYPE);
    }
}
