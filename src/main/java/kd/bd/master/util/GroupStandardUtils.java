/*
 * Converts a filter or field value to a base-data id; the list plugins use it when they cache the
 * chosen organization.
 */
package kd.bd.master.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 分类标准
 */
public class GroupStandardUtils {

    /**
     * 按值的类型取基础资料 ID：对象取主键，数字或数字串取其值，空值为 0
     */
    public static Long getDataByType(Object value) {
        if (value instanceof DynamicObject) {
            return getDataByType(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        // Other values are read through their text, so "12 " gives 12, and non-numeric text throws
        // NumberFormatException.
        return StringUtils.isBlank(value) ? 0L : Long.valueOf(value.toString().trim());
    }
}
