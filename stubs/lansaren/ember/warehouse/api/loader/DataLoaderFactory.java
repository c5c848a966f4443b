// Stand-in for the warehouse framework: a config bean (loader.factory + loader.settings) that makes a data loader.
package lansaren.ember.warehouse.api.loader;

public interface DataLoaderFactory<L extends DataLoader<?>> {

    L create(DataLoaderContext context);
}
