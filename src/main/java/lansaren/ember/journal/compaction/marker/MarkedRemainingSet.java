/*
 * Checks messages, fed in ascending sequence order, against a sorted list of retained sequences. A
 * cursor over the list moves forward on each match, so the whole stream is checked in one pass.
 */
package lansaren.ember.journal.compaction.marker;

import lansaren.ember.message.trade.TradeApiMessage;
import lansaren.util.collections.generated.LongArrayList;

public final class MarkedRemainingSet {

    private final LongArrayList sequences;
    private int index;

    public MarkedRemainingSet(LongArrayList sequences) {
        this.sequences = sequences;
    }

    /**
     * Example with list [3, 7]: sequences 1, 3, 5, 7, 9 return false, true, false, true, false. A
     * sequence past the next retained one means a retained message was skipped, so it throws.
     */
    public boolean contains(TradeApiMessage message) {
        if (index == sequences.size()) {
            return false;
        }

        final long sequence = message.getSequence();
        final long retained = sequences.getLong(index);
        if (sequence == retained) {
            index++;
            return true;
        } else if (sequence > retained) {
            throw new IllegalStateException("message sequence: " + sequence + " more than retained: " + retained);
        }
        return false;
    }

}
