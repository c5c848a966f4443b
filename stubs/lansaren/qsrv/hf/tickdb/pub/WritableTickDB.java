// Stand-in for the TimeBase client library: a database that can create streams.
package lansaren.qsrv.hf.tickdb.pub;

public interface WritableTickDB extends TickDB {
    /** Creates the stream when absent and returns it. */
    DXTickStream createStream(String key);
}
