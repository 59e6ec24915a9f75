// Stand-in for the kd.bos platform: queries and inserts on log entities.
package kd.bos.logorm;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class LogORM {

    public static LogORM create() { throw new UnsupportedOperationException(); }

    public int count(String entityName, QFilter[] filters) { throw new UnsupportedOperationException(); }

    public DataSet queryDataSet(String entityName, String selectFields, QFilter[] filters, int start, int limit) { throw new UnsupportedOperationException(); }

    public Object insert(List<DynamicObject> objects) { throw new UnsupportedOperationException(); }
}
