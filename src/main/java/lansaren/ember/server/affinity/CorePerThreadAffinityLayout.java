package lansaren.ember.server.affinity;

import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;
import lansaren.thread.affinity.AffinityLayout;

import java.util.BitSet;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;

//Basic BitSet thread layout generator based on provided core ordering
public class CorePerThreadAffinityLayout implements AffinityLayout {

    protected static final Log LOG = LogFactory.getLog(CorePerThreadAffinityLayout.class);

    final Iterator<Integer> cpuIterator;

    /**
     * @param cpuList list of cpu indexes which can be used by this AffinityLayout instance
     */
    public CorePerThreadAffinityLayout(final List<Integer> cpuList) {
        cpuIterator = cpuList.iterator();
    }

    /**
     * Iterates provided cpu list and returns BitSet for next numeric cpu index.
     *
     * @inheritDoc
     */
    @Nonnull
    @Override
    public BitSet getMask(@Nonnull Thread thread) {
        // Each call consumes one index from the shared iterator and cores are never handed back,
        // so at most cpuList.size() threads can be pinned.
        if (cpuIterator.hasNext()) {
            Integer cpuIndex = cpuIterator.next();

            LOG.info("Affinity is set to use CPU #%s for thread %s")
                    .with(cpuIndex)
                    .with(Thread.currentThread().getName());

            // The mask has exactly one bit set; for example, index 3 gives {3}.
            BitSet result = new BitSet();
            result.set(cpuIndex);
            return result;
        } else {
            // Fails once the list is exhausted rather than letting extra threads run unpinned.
            throw new IllegalStateException("Attempt to get a dedicated CPU for thread "
                    + thread.getName() + " failed because there are no more free cores left in the provided set");
        }
    }
}
