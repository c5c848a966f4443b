/*
 * Fans order data out to the loaders listed in the definition. Each loader keeps only orders that
 * pass its filter and whose close sequence is above the value its loader selected when created.
 * Errors from loaders are not thrown from accept but held until verifyNoErrorOnAccept rethrows and
 * clears them. While an error is held, accept and commit do nothing.
 */
package lansaren.ember.data.warehouse.consumer;

import lansaren.anvil.util.CloseHelper;
import lansaren.anvil.util.LangUtil;
import lansaren.ember.data.warehouse.EmberWarehouseDef;
import lansaren.ember.warehouse.api.loader.DataLoader;
import lansaren.ember.warehouse.api.loader.DataLoaderContext;
import lansaren.ember.warehouse.api.message.OrderData;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

public class OrderConsumer implements Consumer<OrderData>, AutoCloseable {

    private final Loader[] loaders;
    private Throwable error;

    public OrderConsumer(final EmberWarehouseDef definition, final DataLoaderContext context) {
        this(definition.getOrders(), context);
    }

    private OrderConsumer(final List<EmberWarehouseDef.LoaderDef<OrderData>> definitions, final DataLoaderContext context) {
        final ArrayList<Loader> loaders = new ArrayList<>();

        // If creating a loader or reading its selected sequence throws, the loaders built so far
        // are closed before the error propagates.
        try {
            if (definitions != null) {
                for (final EmberWarehouseDef.LoaderDef<OrderData> definition: definitions) {
                    final Loader loader = new Loader(definition.getFilter(), definition.createLoader(context));
                    loaders.add(loader);
                }
            }
        } catch (Throwable e) {
            // close loaders
            CloseHelper.close(loaders);

            // rethrow original error
            throw e;
        }

        // With no definitions, the array stays null, which makes accept and commit no-ops.
        this.loaders = loaders.isEmpty() ? null : loaders.toArray(new Loader[0]);
    }

    @Override
    public void accept(final OrderData message) {
        try {
            if (loaders != null && error == null)
                doAccept(message);
        } catch (final Throwable e) {
            // Only the first error is kept: once it is set, later orders are ignored, and any
            // loaders after the failing one in this loop never saw the order.
            this.error = e;
        }
    }

    public void commit(final boolean hard) {
        if (loaders != null && error == null)
            doCommit(hard);
    }

    @Override
    public void close() {
        CloseHelper.close(loaders);
    }

    public void verifyNoErrorOnAccept() {
        final Throwable error = this.error;

        if (error != null) {
            this.error = null;
            LangUtil.rethrowUnchecked(error);
        }
    }

    private void doAccept(final OrderData message) {
        for (Loader loader: loaders)
            loader.accept(message);
    }

    private void doCommit(final boolean hard) {
        for (Loader loader: loaders)
            loader.commit(hard);
    }

    private static final class Loader implements AutoCloseable {

        private final Predicate<OrderData> filter;
        private final DataLoader<OrderData> loader;
        private final long sequence;

        public Loader(final Predicate<OrderData> filter, final DataLoader<OrderData> loader) {
            this.filter = filter;
            this.loader = loader;
            // Read once at construction and compared with each order's close sequence, not its
            // open one. Example: if select returns 100, an order closed at sequence 100 is
            // dropped, and one closed at 101 goes on to the filter.
            this.sequence = loader.select();
        }

        public void accept(final OrderData message) {
            if (sequence < message.getCloseSequence() && filter.test(message))
                loader.append(message);
        }

        public void commit(final boolean hard) {
            loader.commit(hard);
        }

        @Override
        public void close() {
            loader.close();
        }
    }
}
