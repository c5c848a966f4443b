// Stand-in for the TimeBase client library: a database of streams.
package lansaren.qsrv.hf.tickdb.pub;

public interface TickDB extends AutoCloseable {
    void open(boolean readOnly);

    @Override
    void close();

    DXTickStream getStream(String key);
}
