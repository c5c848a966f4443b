// Stand-in for the anvil utility library: wall clock in epoch milliseconds.
package lansaren.anvil.util.clock;

@FunctionalInterface
public interface EpochClock {
    long time();
}
