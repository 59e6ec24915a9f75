// Stand-in for the kd.bos platform: flat row queries.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) { throw new UnsupportedOperationException(); }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) { throw new UnsupportedOperationException(); }

    public static boolean exists(String entityName, QFilter[] filters) { throw new UnsupportedOperationException(); }
}
