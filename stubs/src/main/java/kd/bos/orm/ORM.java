// Stand-in for the kd.bos platform: entity queries.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;

public class ORM {

    public static ORM create() { throw new UnsupportedOperationException(); }

    public int count(String algoKey, String entityName, QFilter[] filters) { throw new UnsupportedOperationException(); }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) { throw new UnsupportedOperationException(); }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) { throw new UnsupportedOperationException(); }
}
