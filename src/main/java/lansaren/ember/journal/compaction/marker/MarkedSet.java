/*
 * Collects the journal sequences recorded for one group of linked orders, along with a count of
 * the orders still using it. The backing array grows by doubling and is kept across pool cycles
 * unless it has grown large.
 */
package lansaren.ember.journal.compaction.marker;

import lansaren.anvil.util.ArrayUtil;
import lansaren.anvil.util.Reusable;
import lansaren.util.collections.generated.LongArrayList;

import java.util.Arrays;

final class MarkedSet implements Reusable {

    private static final int MIN_LENGTH = 8;
    private static final int MAX_LENGTH = 64;

    private long[] sequences = ArrayUtil.EMPTY_LONG_ARRAY;
    private int index;
    /**
     * Number of orders that currently share this set; the processor recycles the set when this
     * count returns to 0.
     */
    private int references;

    public MarkedSet() {
    }

    public void addSequence(long sequence) {
        final boolean isInvalid = sequence < 0L;
        // A sequence equal to the last one stored is skipped, so a message added twice in a row is
        // kept once; negative sequences are never stored.
        final boolean isSynthetic = index > 0 && sequences[index - 1] == sequence;
        final boolean isValid = !isInvalid && !isSynthetic;
        if (isValid) {
            if (index == sequences.length) {
                // Capacity doubles with a floor of 8, so the length goes from 0 to 8, 16, 32 and
                // so on.
                final int newLength = Math.max(index << 1, MIN_LENGTH);
                sequences = Arrays.copyOf(sequences, newLength);
            }
            sequences[index++] = sequence;
        }
    }

    public void copySequences(LongArrayList list) {
        list.addAll(sequences, 0, index);
    }

    public int incrementReference() {
        return ++references;
    }

    public int decrementReference() {
        return --references;
    }

    @Override
    public void reuse() {
        references = 0;
        index = 0;
        // Arrays longer than 64 are dropped so pooled sets don't hold large buffers; shorter ones
        // are kept and overwritten from index 0.
        if (sequences.length > MAX_LENGTH) {
            sequences = ArrayUtil.EMPTY_LONG_ARRAY;
        }
    }

}
