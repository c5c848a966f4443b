// Stand-in for the TimeBase client library: reads a selection one message at a time.
package lansaren.qsrv.hf.tickdb.pub;

import lansaren.qsrv.hf.tickdb.pub.query.InstrumentMessageSource;

public interface TickCursor extends InstrumentMessageSource {
    /** Called when a live cursor that had nothing to give finds new messages. */
    void setAvailabilityListener(Runnable listener);
}
