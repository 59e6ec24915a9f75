// Stand-in for the kd.bos platform: runs SQL on a database route; every route is the one store.
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.exception.KDException;
import kd.bos.standin.Store;

public class DB {

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = Store.prepare(sql.getSql(), sql.getParams()); ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (KDException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(e.getMessage() + " [" + sql + "]");
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return Store.dataSet(sql.getSql(), sql.getParams());
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return Store.dataSet(sql, List.of());
    }

    public static long genGlobalLongId() {
        return Store.nextId();
    }

    /** Runs the statement once per parameter row; returns the update counts. */
    public static Object executeBatch(DBRoute route, String sql, List<Object[]> params) {
        try (PreparedStatement ps = Store.prepare(sql, List.of())) {
            for (Object[] row : params) {
                for (int i = 0; i < row.length; i++) {
                    ps.setObject(i + 1, row[i]);
                }
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new KDException(e.getMessage() + " [" + sql + "]");
        }
    }
}
