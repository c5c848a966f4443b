// Stand-in for the TimeBase client library: a named stream.
package lansaren.qsrv.hf.tickdb.pub;

public interface TickStream {
    String getKey();
}
