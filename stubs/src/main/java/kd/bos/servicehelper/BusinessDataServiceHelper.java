// Stand-in for the kd.bos platform: loads whole data objects (refs, entries and mulref rows) from the store.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

/** The select fields are not needed: objects always come whole. Nothing is cached; every call reads the store. */
public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        return Store.load(entityName, Store.ids(entityName, filters)).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return Store.load(type.getName(), Arrays.asList(pks)).toArray(new DynamicObject[0]);
    }

    /** The object with this pk, or null. */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        List<DynamicObject> found = Store.load(entityName, List.of(toId(pk)));
        return found.isEmpty() ? null : found.get(0);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectFields, QFilter[] filters) {
        return byPk(Store.load(entityName, Store.ids(entityName, filters)));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        return byPk(Store.load(entityName, Arrays.asList(pks)));
    }

    /** The first object (by id) that passes the filters, or null. */
    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        List<Object> ids = Store.ids(entityName, filters);
        return ids.isEmpty() ? null : loadSingle(ids.get(0), entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(Store.typeOf(entityName));
    }

    private static Map<Object, DynamicObject> byPk(List<DynamicObject> objects) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        objects.forEach(o -> map.put(o.getPkValue(), o));
        return map;
    }

    private static Object toId(Object pk) {
        return pk instanceof Number ? ((Number) pk).longValue() : Long.valueOf(pk.toString().trim());
    }
}
