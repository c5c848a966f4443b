package lansaren.ember.util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Makes unique ids as text: the counter, seeded (e.g. with the start time in microseconds) so
 * that ids stay unique across restarts, written in base 36.
 */
public class CharSeqCounter {

    private final AtomicLong counter;

    public CharSeqCounter(long initial) {
        this.counter = new AtomicLong(initial);
    }

    public CharSequence next() {
        return Long.toString(counter.incrementAndGet(), Character.MAX_RADIX).toUpperCase();
    }
}
