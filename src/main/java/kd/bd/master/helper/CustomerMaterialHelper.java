/*
 * Supports customer material. It provides the entry-row reference validator and a primary-key
 * reader that treats a missing key as `0L`. It also finds other customer-material bills that
 * already mark this bill's materials as default matches. That search uses the same creating
 * organization and setting type and overlapping customers or customer groups.
 */
package kd.bd.master.helper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Triple;

import kd.bd.master.enums.SettingTypeEnum;
import kd.bd.master.service.BdEntryRowRefValidator;
import kd.bd.master.vo.CustomerMaterialParam;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 客户物料
 */
public class CustomerMaterialHelper {

    /**
     * 分录行引用校验器
     */
    public static BdEntryRowRefValidator getBdEntryRowRefValidator() {
        return new BdEntryRowRefValidator();
    }

    /**
     * 主键，未保存的行为 0L
     */
    public static Object getPkValue(DynamicObject data) {
        // A null object or a null key both give `0L`, so unsaved rows can be passed into queries.
        Object pk = data == null ? null : data.getPkValue();
        return pk == null ? 0L : pk;
    }

    /**
     * 其他客户物料中已默认勾选本单物料的记录：(fid, fmaterialid, 物料)
     */
    public static List<Triple<Long, Long, String>> getMatchedMaterials(CustomerMaterialParam param) {
        List<Object> materialIds = new ArrayList<>();
        for (DynamicObject entry : param.getEntries()) {
            // Only ticked rows with a material take part; rows without a material are skipped.
            if (entry.getBoolean("ismatch") && entry.getDynamicObject("material") != null) {
                materialIds.add(getPkValue(entry.getDynamicObject("material")));
            }
        }
        // 同一销售组织、同一设置类型，且客户（或客户分组）有交集的其他单据
        boolean byGroup = SettingTypeEnum.CUSTOMERGROUP.getCode().equals(param.getSettingType());
        List<Object> targetIds = new ArrayList<>();
        // Setting type `B` compares customer groups, and any other type compares customers; both
        // lists hold the chosen items under `fbasedataid`.
        DynamicObjectCollection targets = byGroup ? param.getCustomerGroups() : param.getCustomers();
        if (targets != null) {
            targets.forEach(t -> targetIds.add(getPkValue(t.getDynamicObject("fbasedataid"))));
        }
        List<Triple<Long, Long, String>> matched = new ArrayList<>();
        // With no ticked materials or no targets the result is an empty list and no query runs.
        if (materialIds.isEmpty() || targetIds.isEmpty()) {
            return matched;
        }
        // The current bill is excluded by id, so a new bill with id 0 is compared against all
        // others.
        QFilter[] filters = {new QFilter("id", "<>", param.getBillId()),
            new QFilter("createorg", "=", param.getCreateOrgId()),
            new QFilter("settingtype", "=", param.getSettingType()),
            new QFilter(byGroup ? "customergroup" : "customer", "in", targetIds),
            new QFilter("entryentity.ismatch", "=", Boolean.TRUE),
            new QFilter("entryentity.material", "in", materialIds)};
        // 每个勾选的分录行一条
        for (DynamicObject row : QueryServiceHelper.query("bd_customermaterial",
            "id, entryentity.material material, entryentity.material.number number", filters)) {
            // Each result is one matching entry row: the other bill's id, the material id and the
            // material code.
            matched.add(Triple.of(row.getLong("id"), row.getLong("material"), row.getString("number")));
        }
        return matched;
    }
}
