// Stand-in for the thread affinity library: chooses the CPU mask of a thread.
package lansaren.thread.affinity;

import java.util.BitSet;

public interface AffinityLayout {

    /** Leaves every thread unpinned. */
    AffinityLayout NO_LAYOUT = thread -> null;

    /** @return the CPUs the thread may run on, or null to leave it unpinned */
    BitSet getMask(Thread thread);
}
