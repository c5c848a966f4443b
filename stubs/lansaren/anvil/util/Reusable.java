// Stand-in for the anvil utility library: an object that is cleared for reuse.
package lansaren.anvil.util;

public interface Reusable {
    void reuse();
}
