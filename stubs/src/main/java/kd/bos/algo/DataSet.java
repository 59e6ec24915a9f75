// Stand-in for the kd.bos platform: the rows of a query, read once.
package kd.bos.algo;

public interface DataSet extends Iterable<Row>, AutoCloseable {

    boolean hasNext();

    Row next();

    @Override
    void close();
}
