// Stand-in for the util library: hash set of primitive longs (Agrona LongHashSet).
package lansaren.util.collections.generated;

public class LongHashSet extends org.agrona.collections.LongHashSet {

    public LongHashSet(final int capacity) {
        super(capacity);
    }
}
