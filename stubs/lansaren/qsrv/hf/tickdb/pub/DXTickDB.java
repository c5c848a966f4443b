// Stand-in for the TimeBase client library: database with time-ordered selection and queries.
package lansaren.qsrv.hf.tickdb.pub;

import lansaren.qsrv.hf.tickdb.pub.query.InstrumentMessageSource;

public interface DXTickDB extends WritableTickDB {
    /** Null types or symbols select all; messages of several streams come merged by time. */
    TickCursor select(long time, SelectionOptions options, String[] types, CharSequence[] symbols, TickStream... streams);

    /** Runs "select * from s1,s2 [where field = 'v' and field in ('a','b')]" from the first message. */
    InstrumentMessageSource executeQuery(String qql);
}
