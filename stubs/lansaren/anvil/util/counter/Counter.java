// Stand-in for the anvil utility library: a named long counter.
package lansaren.anvil.util.counter;

public interface Counter {

    void set(long value);

    void setOrdered(long value);

    void increment();

    /** @return the previous value */
    long incrementOrdered();
}
