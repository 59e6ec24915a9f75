// Stand-in for the kd.bos platform: queries and inserts on log entities, kept in the same store.
package kd.bos.logorm;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class LogORM {

    public static LogORM create() {
        return new LogORM();
    }

    public int count(String entityName, QFilter[] filters) {
        return Store.count(entityName, filters);
    }

    /** Rows in the order they were inserted, from start, at most limit of them. */
    public DataSet queryDataSet(String entityName, String selectFields, QFilter[] filters, int start, int limit) {
        return Store.dataSet(entityName, selectFields, filters, null, start, limit);
    }

    /** Inserts the objects; returns their new ids. */
    public Object insert(List<DynamicObject> objects) {
        Store.save(objects.toArray(new DynamicObject[0]));
        return objects.stream().map(DynamicObject::getPkValue).toArray();
    }
}
