// Stand-in for the kd.bos platform: database transactions.
package kd.bos.db.tx;

public class TX {

    public static TXHandle required(String name) { throw new UnsupportedOperationException(); }
}
