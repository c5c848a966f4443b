// Stand-in for the warehouse framework: what a data loader is given (the journal's term and whether the server is clustered).
package lansaren.ember.warehouse.api.loader;

public class DataLoaderContext {

    private final long term;
    private final boolean clusterMode;

    public DataLoaderContext(long term, boolean clusterMode) {
        this.term = term;
        this.clusterMode = clusterMode;
    }

    public long getTerm() {
        return term;
    }

    public boolean isClusterMode() {
        return clusterMode;
    }
}
