// Stand-in for the kd.bos platform: loads whole data objects.
package kd.bos.servicehelper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectFields, QFilter[] filters) { throw new UnsupportedOperationException(); }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) { throw new UnsupportedOperationException(); }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) { throw new UnsupportedOperationException(); }

    public static DynamicObject newDynamicObject(String entityName) { throw new UnsupportedOperationException(); }
}
