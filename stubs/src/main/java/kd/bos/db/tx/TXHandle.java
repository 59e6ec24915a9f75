// Stand-in for the kd.bos platform: one open transaction; closing the outermost one commits or rolls back.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.exception.KDException;
import kd.bos.standin.Store;

public class TXHandle implements AutoCloseable {

    private boolean closed;

    /** The whole transaction, outer ones included, is rolled back when it ends. */
    public void markRollback() {
        TX.rollback = true;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (--TX.depth == 0) {
            try {
                Connection conn = Store.connection();
                if (TX.rollback) {
                    conn.rollback();
                } else {
                    conn.commit();
                }
                conn.setAutoCommit(true);
            } catch (SQLException e) {
                throw new KDException(e.getMessage());
            }
        }
    }
}
