// Stand-in for the kd.bos platform: one open transaction.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    public void markRollback() { throw new UnsupportedOperationException(); }

    @Override
    public void close() { throw new UnsupportedOperationException(); }
}
