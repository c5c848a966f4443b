// Stand-in for the thread affinity library: the layout's mask, or a fallback mask when it has none.
package lansaren.thread.affinity;

import java.util.BitSet;

public class FallbackAffinityLayout implements AffinityLayout {

    private final AffinityLayout layout;
    private final BitSet fallback;

    public FallbackAffinityLayout(final AffinityLayout layout, final BitSet fallback) {
        this.layout = layout;
        this.fallback = fallback;
    }

    @Override
    public BitSet getMask(final Thread thread) {
        final BitSet mask = layout.getMask(thread);
        return mask != null ? mask : fallback;
    }
}
