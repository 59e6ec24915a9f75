package kd.bd.master.bdctrl;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 物料管控常量
 */
public class BdCtrlConsts {

    /** 物料业务信息实体（不含核算信息），按结果展示顺序 */
    public static final List<String> MATERIAL_BUSINESS_LIST = Collections.unmodifiableList(Arrays.asList(
            "bd_materialpurchaseinfo", "bd_materialsalinfo", "bd_materialinventoryinfo", "bd_materialmftinfo",
            "mpdm_materialplan", "bd_inspect_cfg"));

    /** 无物料计划时的业务信息实体 */
    public static final List<String> MATERIAL_BUSINESS_LIST_WITHOUT_PLANINFO = Collections.unmodifiableList(Arrays.asList(
            "bd_materialpurchaseinfo", "bd_materialsalinfo", "bd_materialinventoryinfo", "bd_materialmftinfo",
            "bd_inspect_cfg"));
}
