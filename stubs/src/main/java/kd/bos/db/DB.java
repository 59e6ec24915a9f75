// Stand-in for the kd.bos platform: runs SQL on a database route.
package kd.bos.db;

import java.util.List;

import kd.bos.algo.DataSet;

public class DB {

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) { throw new UnsupportedOperationException(); }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) { throw new UnsupportedOperationException(); }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) { throw new UnsupportedOperationException(); }

    public static long genGlobalLongId() { throw new UnsupportedOperationException(); }

    public static Object executeBatch(DBRoute route, String sql, List<Object[]> params) { throw new UnsupportedOperationException(); }
}
