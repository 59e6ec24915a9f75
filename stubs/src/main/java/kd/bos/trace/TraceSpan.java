// Stand-in for the kd.bos platform: a span of tracing; the stand-in records none.
package kd.bos.trace;

public class TraceSpan implements AutoCloseable {

    @Override
    public void close() {
    }
}
