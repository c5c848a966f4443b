// Stand-in for the anvil utility library: makes an object.
package lansaren.anvil.util;

@FunctionalInterface
public interface Factory<T> {
    T create();
}
