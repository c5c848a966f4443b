/*
 * A fixed-capacity stack of MarkedSet instances. acquire pops a pooled set, or allocates one when
 * the stack is empty. release resets a set and pushes it back, but only while there is room.
 */
package lansaren.ember.journal.compaction.marker;

final class MarkedSetPool {

    private final MarkedSet[] pool;
    private int size;

    public MarkedSetPool(int size) {
        final MarkedSet[] pool = new MarkedSet[size];
        for (int i = 0; i < size; i++) {
            pool[i] = new MarkedSet();
        }
        this.pool = pool;
        this.size = size;
    }

    public MarkedSet acquire() {
        return size > 0 ? pool[--size] : new MarkedSet();
    }

    public void release(MarkedSet set) {
        if (set != null && size < pool.length) {
            set.reuse();
            pool[size++] = set;
        }
    }

}
