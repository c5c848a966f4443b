/*
 * Holds back order notifications so that the delegate runs only when fire is called. It stores at
 * most one pending order and message; a second accept before fire delivers the older pair at once,
 * with a warning, and then stores the new one.
 */
package lansaren.ember.backend;

import lansaren.ember.message.trade.TradeApiMessage;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;

import java.util.function.BiConsumer;

final class CapturingListener implements BiConsumer<BackendOrder, TradeApiMessage> {

    private static final Log LOG = LogFactory.getLog(CapturingListener.class);

    private final BiConsumer<BackendOrder, TradeApiMessage> delegate;

    private BackendOrder order;
    private TradeApiMessage message;

    public CapturingListener(BiConsumer<BackendOrder, TradeApiMessage> delegate) {
        this.delegate = delegate;
    }

    @Override
    public void accept(BackendOrder order, TradeApiMessage message) {
        if (this.message != null) {
            LOG.warn("Received one more notification about order, firing the previous one from the processor lock");
            fire();
        }

        this.order = order;
        this.message = message;
    }

    public void fire() {
        final TradeApiMessage message = this.message;
        final BackendOrder order = this.order;
        if (message != null) {
            // The fields are cleared before delegating, so an accept made from inside the delegate
            // starts a new pending pair instead of firing this one again.
            this.message = null;
            this.order = null;

            delegate.accept(order, message);
        }
    }
}
