// Stand-in for the warehouse framework: a plug-in that stores journal messages or closed orders (warehouse.<unit> loader).
package lansaren.ember.warehouse.api.loader;

public interface DataLoader<T> extends AutoCloseable {

    /** The sequence of the last stored record; records up to it are skipped on a new pass. */
    long select();

    void append(T record);

    /** Makes appended records durable; hard when the unit's fence is about to move past them. */
    void commit(boolean hard);

    @Override
    void close();
}
