// Stand-in for the TimeBase client library: how a cursor reads.
package lansaren.qsrv.hf.tickdb.pub;

import lansaren.qsrv.hf.pub.TypeLoader;

public class SelectionOptions {
    /** Deliver RawMessage instead of typed messages. */
    public boolean raw;
    /** At the end, wait for messages appended later (also by other processes). */
    public boolean live;
    /** Read backwards from the time, towards older messages. */
    public boolean reversed;
    /** Accepted for compatibility: live messages are delivered as they arrive. */
    public boolean allowLateOutOfOrder;
    /** Null means ParentIgnoringTypeLoader. */
    public TypeLoader typeLoader;

    public SelectionOptions() {
    }

    public SelectionOptions(boolean raw, boolean live) {
        this.raw = raw;
        this.live = live;
    }

    public void setReversed(boolean reversed) {
        this.reversed = reversed;
    }
}
