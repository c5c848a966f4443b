// Stand-in for the thread affinity library: the same mask for every thread.
package lansaren.thread.affinity;

import java.util.BitSet;

public class FixedAffinityLayout implements AffinityLayout {

    private final BitSet mask;

    public FixedAffinityLayout(final BitSet mask) {
        this.mask = mask;
    }

    @Override
    public BitSet getMask(final Thread thread) {
        return mask;
    }
}
