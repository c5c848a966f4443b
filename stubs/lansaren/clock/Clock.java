// Stand-in for the clock library: a time source in nanoseconds.
package lansaren.clock;

public interface Clock {

    /** @return the time in nanoseconds */
    long time();

    boolean available();

    /** @return the theoretical resolution in nanoseconds */
    long resolution();
}
