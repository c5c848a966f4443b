// Stand-in for the anvil utility library: makes named counters.
package lansaren.anvil.util.counter;

public interface CounterFactory {
    Counter newCounter(String name);
}
