// Stand-in for the thread affinity library: affinity settings.
package lansaren.thread.affinity;

public class AffinityConfig {

    private final AffinityLayout layout;

    public AffinityConfig(final AffinityLayout layout) {
        this.layout = layout;
    }

    public AffinityLayout getLayout() {
        return layout;
    }
}
