// Stand-in for the TimeBase client library: a source of messages in time order.
package lansaren.qsrv.hf.tickdb.pub.query;

import lansaren.qsrv.hf.pub.InstrumentMessage;
import lansaren.util.lang.Disposable;

public interface InstrumentMessageSource extends Disposable, AutoCloseable {
    boolean next();

    InstrumentMessage getMessage();

    /** May be called again; later calls do nothing. */
    @Override
    void close();
}
