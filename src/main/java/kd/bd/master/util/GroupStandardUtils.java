package kd.bd.master.util;

/**
 * 分类标准
 */
public class GroupStandardUtils {

    /**
     * 按值的类型取基础资料 ID
     */
    public static Long getDataByType(Object value) {
        throw new UnsupportedOperationException();
    }
}
