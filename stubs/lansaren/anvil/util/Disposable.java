// Stand-in for the anvil utility library: a component that is opened and closed.
package lansaren.anvil.util;

public interface Disposable extends AutoCloseable {

    void open();

    @Override
    void close();
}
