// Stand-in for the thread affinity library: builds a thread factory that pins threads per an affinity config.
package lansaren.thread.affinity;

import java.util.concurrent.ThreadFactory;

public class AffinityThreadFactoryBuilder {

    private final AffinityConfig config;

    public AffinityThreadFactoryBuilder(final AffinityConfig config) {
        this.config = config;
    }

    public ThreadFactory build() {
        return new PinnedThreadFactory("pinned", config.getLayout());
    }
}
