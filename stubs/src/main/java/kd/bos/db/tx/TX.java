// Stand-in for the kd.bos platform: transactions on the store's one connection; an inner required() joins the outer one.
package kd.bos.db.tx;

import java.sql.SQLException;

import kd.bos.exception.KDException;
import kd.bos.standin.Store;

public class TX {

    static int depth;
    static boolean rollback;

    public static TXHandle required(String name) {
        try {
            if (depth++ == 0) {
                Store.connection().setAutoCommit(false);
                rollback = false;
            }
            return new TXHandle();
        } catch (SQLException e) {
            throw new KDException(e.getMessage());
        }
    }

    /** Forgets open transactions (the store is booted again). */
    public static void reset() {
        depth = 0;
        rollback = false;
        try {
            Store.connection().setAutoCommit(true);
        } catch (SQLException e) {
            throw new KDException(e.getMessage());
        }
    }
}
