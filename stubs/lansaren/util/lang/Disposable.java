// Stand-in for the util library: a resource closed without checked exceptions.
package lansaren.util.lang;

public interface Disposable extends AutoCloseable {

    @Override
    void close();
}
