// Stand-in for the anvil utility library: a retry delay that grows on failures and resets on success.
package lansaren.anvil.util.delay;

public interface Delay {

    /** @return the current delay in ms */
    long get();

    void increase();

    void reset();
}
