package kd.bd.master.helper;

/**
 * 生成物料业务信息
 */
public class GenerateMaterialBizInfoHelper {

    /**
     * 实体是否存在
     */
    public static boolean isExtistEntity(String entityNumber) {
        throw new UnsupportedOperationException();
    }
}
