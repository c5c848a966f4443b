/*
 * Merges several message sources into one stream ordered by time, returning the earliest pending
 * message on each call to next(). It keeps one buffered message per live source in a list parallel
 * to the source list. The index of the last returned message is remembered so only that source is
 * read again. Exhausted sources are closed and dropped, and close() closes whichever remain.
 */
package lansaren.ember.algorithm.backtest;

import lansaren.qsrv.hf.pub.InstrumentMessage;
import lansaren.qsrv.hf.tickdb.pub.query.InstrumentMessageSource;
import lansaren.util.lang.Disposable;

import java.util.ArrayList;
import java.util.Collections;

final class MergedTickCursor implements AutoCloseable {
    private final ArrayList<InstrumentMessageSource> cursors;
    private final ArrayList<InstrumentMessage> messages;
    /**
     * Index of the message returned last; -1 before the first call and once nothing is left.
     */
    private int last = -1;

    public MergedTickCursor(InstrumentMessageSource... cursors) {
        this.cursors = new ArrayList<>(cursors.length);
        this.messages = new ArrayList<>(cursors.length);

        Collections.addAll(this.cursors, cursors);
    }

    @Override
    public void close() {
        // Only sources still listed are closed; exhausted ones were already closed and removed in
        // next().
        cursors.forEach(Disposable::close);
        messages.clear();
    }

    /**
     * Returns null once every source is exhausted. messages holds the current message of each live
     * source, at the source's index; only the source of the message returned last advances.
     */
    public InstrumentMessage next() {
        ArrayList<InstrumentMessage> messages = this.messages;
        ArrayList<InstrumentMessageSource> cursors = this.cursors;
        // An empty list means either the first call or that every source is gone, in which case
        // the loop below does nothing.
        if (messages.isEmpty()) {
            InstrumentMessageSource cursor;
            // Walking backwards means remove(i) never shifts an index not yet visited. Inserting
            // at 0 keeps message i matched to source i.
            for (int i = cursors.size() - 1; i >= 0; i--) {
                cursor = cursors.get(i);

                if (cursor.next()) {
                    messages.add(0, cursor.getMessage());
                } else {
                    cursors.remove(i);
                    cursor.close();
                }
            }
        } else {
            InstrumentMessageSource cursor = cursors.get(last);
            if (cursor.next()) {
                messages.set(last, cursor.getMessage());
            } else {
                cursors.remove(last);
                messages.remove(last);
                cursor.close();
            }
        }

        // The earliest message; on equal times the first source's.
        last = -1;
        // Example: pending times 5, 3, 3 select index 1, because index 2 only ties and the strict
        // less-than keeps the lower index.
        for (int i = 0; i < messages.size(); i++) {
            if (last < 0 || messages.get(i).compareTime(messages.get(last)) < 0)
                last = i;
        }

        return last < 0 ? null : messages.get(last);
    }
}
