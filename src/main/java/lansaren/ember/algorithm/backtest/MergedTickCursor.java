package lansaren.ember.algorithm.backtest;

import lansaren.qsrv.hf.pub.InstrumentMessage;
import lansaren.qsrv.hf.tickdb.pub.query.InstrumentMessageSource;
import lansaren.util.lang.Disposable;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Merges several message sources into one stream ordered by time. Each source is closed as soon as
 * it runs out.
 */
final class MergedTickCursor implements AutoCloseable {
    private final ArrayList<InstrumentMessageSource> cursors;
    private final ArrayList<InstrumentMessage> messages;

    public MergedTickCursor(InstrumentMessageSource... cursors) {
        this.cursors = new ArrayList<>(cursors.length);
        this.messages = new ArrayList<>(cursors.length);

        Collections.addAll(this.cursors, cursors);
    }

    @Override
    public void close() {
        cursors.forEach(Disposable::close);
        messages.clear();
    }

    /**
     * Returns null once every source is exhausted. A batch holds at most one message per live
     * source and is refilled only when empty, so each source advances once per batch.
     */
    public InstrumentMessage next() {
        ArrayList<InstrumentMessage> messages = this.messages;
        if (messages.isEmpty()) {
            ArrayList<InstrumentMessageSource> cursors = this.cursors;

            InstrumentMessageSource cursor;
            // Walking backwards keeps remove(i) from shifting sources not yet visited.
            for (int i = cursors.size() - 1; i >= 0; i--) {
                cursor = cursors.get(i);

                boolean next = cursor.next();
                if (next) {
                    InstrumentMessage message = cursor.getMessage();
                    messages.add(message);
                } else {
                    cursors.remove(i);
                    cursor.close();
                }
            }

            if (messages.isEmpty())
                return null;

            // Sorted latest first, so the earliest message sits at the end, where removal is
            // cheap.
            messages.sort((o1, o2) -> o2.compareTime(o1));
        }

        return messages.remove(messages.size() - 1);
    }
}
