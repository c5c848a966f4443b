// Stand-in for the warehouse framework: what a data loader is given.
package lansaren.ember.warehouse.api.loader;

public class DataLoaderContext {

    public DataLoaderContext(long term, boolean clusterMode) {
    }
}
