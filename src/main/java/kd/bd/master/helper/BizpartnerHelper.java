/*
 * Reads the `enablebizpartner` row of `bd_parameter` to decide whether business partners are on.
 * Only a stored value of "1" enables them.
 */
package kd.bd.master.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 业务伙伴
 */
public class BizpartnerHelper {

    /**
     * 是否启用业务伙伴：参数 enablebizpartner 的值为 "1" 时启用，未设置时不启用
     */
    public static boolean isEnablepartner() {
        DynamicObject param = QueryServiceHelper.queryOne("bd_parameter", "value",
                new QFilter[]{new QFilter("number", "=", "enablebizpartner")});
        // A missing parameter row gives false, and so does any value other than "1".
        return param != null && "1".equals(param.getString("value"));
    }
}
