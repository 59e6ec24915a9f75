// Stand-in for the kd.bos platform: base data batch sizes and limits, from the settings table bos_bdctrl_setting.
package kd.bos.bd.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataCommon {

    /** Most matches a tree text search returns. */
    public static final int BATCH_MAX = 1000;

    /** Most data x org pairs one assignment takes (setting "assignbatchsize", 10000 when unset). */
    public static int getAssignBatchSize(boolean newModel) {
        return Integer.parseInt(setting("assignbatchsize", "10000"));
    }

    /** Whether an assignment over the batch size stops (setting "opterminationoverlimit" = "1"). */
    public static boolean isOpTerminationOverLimit() {
        return "1".equals(setting("opterminationoverlimit", "0"));
    }

    /** The value of a base data control setting, or the given default when no row names the key. */
    public static String setting(String key, String defaultValue) {
        DynamicObject row = QueryServiceHelper.queryOne("bos_bdctrl_setting", "value",
                new QFilter[]{new QFilter("number", "=", key)});
        String value = row == null ? null : row.getString("value");
        return value == null ? defaultValue : value.trim();
    }
}
