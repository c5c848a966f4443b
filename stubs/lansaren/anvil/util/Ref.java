// Stand-in for the anvil utility library: a mutable holder.
package lansaren.anvil.util;

public final class Ref<T> {

    private T value;

    public T get() {
        return value;
    }

    public void set(final T value) {
        this.value = value;
    }

    public boolean exists() {
        return value != null;
    }

    public T getNonNull() {
        if (value == null)
            throw new IllegalStateException("Value is not set");
        return value;
    }
}
