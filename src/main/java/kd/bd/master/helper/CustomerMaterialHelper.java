package kd.bd.master.helper;

import java.util.List;

import org.apache.commons.lang3.tuple.Triple;

import kd.bd.master.service.BdEntryRowRefValidator;
import kd.bd.master.vo.CustomerMaterialParam;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 客户物料
 */
public class CustomerMaterialHelper {

    /**
     * 分录行引用校验器
     */
    public static BdEntryRowRefValidator getBdEntryRowRefValidator() {
        throw new UnsupportedOperationException();
    }

    /**
     * 主键，未保存的行为 0L
     */
    public static Object getPkValue(DynamicObject data) {
        throw new UnsupportedOperationException();
    }

    /**
     * 其他客户物料中已默认勾选本单物料的记录：(fid, fmaterialid, 物料)
     */
    public static List<Triple<Long, Long, String>> getMatchedMaterials(CustomerMaterialParam param) {
        throw new UnsupportedOperationException();
    }
}
