// Stand-in for the order service framework: an order pool that makes a new object on every request.
package lansaren.ember.service.op;

import lansaren.anvil.util.Factory;

import java.util.function.Supplier;

public final class AlwaysAllocatingPool<T> implements Factory<T> {

    private final Supplier<T> supplier;

    public AlwaysAllocatingPool(Supplier<T> supplier) {
        this.supplier = supplier;
    }

    @Override
    public T create() {
        return supplier.get();
    }
}
