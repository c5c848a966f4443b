// Stand-in for the TimeBase client library: writes messages to a stream.
package lansaren.qsrv.hf.tickdb.pub;

import lansaren.data.stream.MessageChannel;

public interface TickLoader<T> extends MessageChannel<T>, AutoCloseable {
    /** May be called again; later calls do nothing. */
    @Override
    void close();
}
