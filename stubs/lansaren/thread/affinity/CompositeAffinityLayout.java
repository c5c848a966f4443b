// Stand-in for the thread affinity library: the mask of the first layout that has one for the thread.
package lansaren.thread.affinity;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

public class CompositeAffinityLayout implements AffinityLayout {

    private final List<AffinityLayout> layouts = new ArrayList<>();

    public void addLayout(final AffinityLayout layout) {
        layouts.add(layout);
    }

    @Override
    public BitSet getMask(final Thread thread) {
        for (final AffinityLayout layout : layouts) {
            final BitSet mask = layout.getMask(thread);
            if (mask != null)
                return mask;
        }
        return null;
    }
}
