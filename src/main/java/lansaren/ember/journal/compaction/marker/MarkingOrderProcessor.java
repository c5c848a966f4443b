/*
 * Runs order requests and events through the base order processor while recording, per order, the
 * sequence of each message that touched it. Orders linked by parent ids share one MarkedSet taken
 * from a pool, tracked in activeSets and reference-counted. A new-order request creates or joins a
 * set, later requests and events append their sequences, and an order's onEvict hook releases its
 * reference. buildRemainingSet merges the sequences of every set still active into one sorted list
 * for MarkedRemainingSet. When a risk manager is supplied, it sees each request and each accepted
 * state change.
 */
package lansaren.ember.journal.compaction.marker;

import lansaren.anvil.util.clock.SystemEpochClock;
import lansaren.ember.app.EmberAppHelper;
import lansaren.ember.message.trade.OrderCancelEvent;
import lansaren.ember.message.trade.OrderCancelRejectEvent;
import lansaren.ember.message.trade.OrderCancelRequest;
import lansaren.ember.message.trade.OrderNewEvent;
import lansaren.ember.message.trade.OrderNewRequest;
import lansaren.ember.message.trade.OrderPendingCancelEvent;
import lansaren.ember.message.trade.OrderPendingNewEvent;
import lansaren.ember.message.trade.OrderPendingReplaceEvent;
import lansaren.ember.message.trade.OrderRejectEvent;
import lansaren.ember.message.trade.OrderReplaceEvent;
import lansaren.ember.message.trade.OrderReplaceRejectEvent;
import lansaren.ember.message.trade.OrderReplaceRequest;
import lansaren.ember.message.trade.OrderRestateEvent;
import lansaren.ember.message.trade.OrderStatusEvent;
import lansaren.ember.message.trade.OrderStatusRequest;
import lansaren.ember.message.trade.OrderTradeCancelEvent;
import lansaren.ember.message.trade.OrderTradeCorrectEvent;
import lansaren.ember.message.trade.OrderTradeReportEvent;
import lansaren.ember.message.trade.TradeApiMessage;
import lansaren.ember.service.NullOrderEventHandler;
import lansaren.ember.service.OrderEventHandler;
import lansaren.ember.service.data.OrderState;
import lansaren.ember.service.engine.TradingMessages;
import lansaren.ember.service.engine.router.OrderRouter;
import lansaren.ember.service.oms.cache.OrdersCacheSettings;
import lansaren.ember.service.oms.cache.TwoLevelOrdersCache;
import lansaren.ember.service.oms.risk.RiskManager;
import lansaren.ember.service.op.FullOrderProcessorEx;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;
import lansaren.util.collections.generated.LongArrayList;
import lansaren.util.collections.generated.ObjectHashSet;

public final class MarkingOrderProcessor extends FullOrderProcessorEx<MarkedOrder> {

    private static final Log LOG = LogFactory.getLog(MarkingOrderProcessor.class);

    /**
     * The pool starts with 65536 ready sets; past that, sets are allocated on demand and are not
     * kept on release once the pool is full again.
     */
    private final MarkedSetPool setPool = new MarkedSetPool(65536);
    /**
     * Holds each set that still has at least one order referencing it; only these contribute to
     * buildRemainingSet.
     */
    private final ObjectHashSet<MarkedSet> activeSets = new ObjectHashSet<>();

    private final RiskManager risk;
    private final OrderRouter orderRouter;
    private final EmberAppHelper.DmaDestinationSet dmaDestinationSet;

    public MarkingOrderProcessor(final OrdersCacheSettings cacheSettings, final OrderRouter orderRouter, final EmberAppHelper.DmaDestinationSet dmaDestinationSet, final RiskManager risk) {
        // The cache creates MarkedOrder instances, so every order handled here carries the set and
        // processor links used by addSet, addMessage and removeSet.
        super(new TwoLevelOrdersCache<>(MarkedOrder::new, cacheSettings),
                null,
                SystemEpochClock.INSTANCE,
                new TradingMessages(1L));
        this.orderRouter = orderRouter;
        this.dmaDestinationSet = dmaDestinationSet;
        this.risk = risk;
    }

    @Override
    protected void handleNewOrderRequest(final OrderNewRequest request, final MarkedOrder order) {
        // Joins or creates the order's set and records this request's sequence before routing, so
        // the request's own sequence is in the set.
        addSet(request, order);

        // setup destination and destination mode
        if (orderRouter != null) {
            order.setDestination(orderRouter.getServiceId(request, order));
        }
        // The DMA flag is derived from the destination id, so it must follow routing; with no
        // router, it uses whatever destination the order already has.
        order.setDMA(dmaDestinationSet.isDMA(order.getDestinationId()));

        // write order to risk manager
        if (risk != null) {
            risk.onNewOrderRequest(order, request, null);
        }
    }

    @Override
    protected void handleCancelOrderRequest(final OrderCancelRequest request, final MarkedOrder order) {
        // Requires the order to already have a set from its new-order request; addMessage reads it
        // without a null check.
        addMessage(order, request);

        // write order to risk manager
        if (risk != null) {
            risk.onCancelOrderRequest(order, request, null);
        }
    }

    @Override
    protected void handleReplaceOrderRequest(final OrderReplaceRequest request, final MarkedOrder order) {
        addMessage(order, request);

        // write order to risk manager
        if (risk != null) {
            risk.onReplaceOrderRequest(order, request, null);
        }
    }

    /**
     * Status requests are neither recorded nor forwarded, so their sequences never enter any set
     * and are never retained.
     */
    @Override
    protected void handleOrderStatusRequest(final MarkedOrder order, final OrderStatusRequest request) {
    }

    @Override
    public boolean onOrderPendingNew(final MarkedOrder order, final OrderPendingNewEvent event) {
        // The sequence is recorded before the base processor runs, so it is kept even when the
        // event is refused and ok is false.
        addMessage(order, event);

        // State is read before super can change it, so the risk manager gets the transition from
        // the previous state.
        final OrderState previousState = order.getState();
        final boolean ok = super.onOrderPendingNew(order, event);
        // The risk manager hears only about events the base processor accepted; the handlers below
        // follow the same order of steps.
        if (risk != null && ok) {
            risk.onOrderEvent(order, event, previousState, null);
        }
        return ok;
    }

    @Override
    public boolean onOrderNew(final MarkedOrder order, final OrderNewEvent event) {
        addMessage(order, event);

        final OrderState previousState = order.getState();
        final boolean ok = super.onOrderNew(order, event);
        if (risk != null && ok) {
            risk.onOrderEvent(order, event, previousState, null);
        }
        return ok;
    }

    @Override
    public boolean onOrderReject(final MarkedOrder order, final OrderRejectEvent event) {
        addMessage(order, event);

        final OrderState previousState = order.getState();
        final boolean ok = super.onOrderReject(order, event);
        if (risk != null && ok) {
            risk.onOrderEvent(order, event, previousState, null);
        }
        return ok;
    }

    @Override
    public boolean onOrderPendingCancel(final MarkedOrder order, final OrderPendingCancelEvent event) {
        addMessage(order, event);

        final OrderState previousState = order.getState();
        final boolean ok = super.onOrderPendingCancel(order, event);
        if (risk != null && ok) {
            risk.onOrderEvent(order, event, previousState, null);
        }
        return ok;
    }

    @Override
    public boolean onOrderCancel(final MarkedOrder order, final OrderCancelEvent event) {
        addMessage(order, event);

        final OrderState previousState = order.getState();
        final boolean ok = super.onOrderCancel(order, event);
        if (risk != null && ok) {
            risk.onOrderEvent(order, event, previousState, null);
        }
        return ok;
    }

    @Override
    public boolean onOrderCancelReject(final MarkedOrder order, final OrderCancelRejectEvent event) {
        addMessage(order, event);

        final OrderState previousState = order.getState();
        final boolean ok = super.onOrderCancelReject(order, event);
        if (risk != null && ok) {
            risk.onOrderEvent(order, event, previousState, null);
        }
        return ok;
    }

    @Override
    public boolean onOrderPendingReplace(final MarkedOrder order, final OrderPendingReplaceEvent event) {
        addMessage(order, event);

        final OrderState previousState = order.getState();
        final boolean ok = super.onOrderPendingReplace(order, event);
        if (risk != null && ok) {
            risk.onOrderEvent(order, event, previousState, null);
        }
        return ok;
    }

    @Override
    public boolean onOrderReplace(final MarkedOrder order, final OrderReplaceEvent event) {
        addMessage(order, event);

        final OrderState previousState = order.getState();
        final boolean ok = super.onOrderReplace(order, event);
        if (risk != null && ok) {
            risk.onOrderEvent(order, event, previousState, null);
        }
        return ok;
    }

    @Override
    public boolean onOrderReplaceReject(final MarkedOrder order, final OrderReplaceRejectEvent event) {
        addMessage(order, event);

        final OrderState previousState = order.getState();
        final boolean ok = super.onOrderReplaceReject(order, event);
        if (risk != null && ok) {
            risk.onOrderEvent(order, event, previousState, null);
        }
        return ok;
    }

    @Override
    public boolean onTradeReport(final MarkedOrder order, final OrderTradeReportEvent event) {
        addMessage(order, event);

        final OrderState previousState = order.getState();
        final boolean ok = super.onTradeReport(order, event);
        if (risk != null && ok) {
            risk.onOrderEvent(order, event, previousState, null);
        }
        return ok;
    }

    @Override
    public boolean onTradeCancel(final MarkedOrder order, final OrderTradeCancelEvent event) {
        addMessage(order, event);

        final OrderState previousState = order.getState();
        final boolean ok = super.onTradeCancel(order, event);
        if (risk != null && ok) {
            risk.onOrderEvent(order, event, previousState, null);
        }
        return ok;
    }

    @Override
    public boolean onTradeCorrect(final MarkedOrder order, final OrderTradeCorrectEvent event) {
        addMessage(order, event);

        final OrderState previousState = order.getState();
        final boolean ok = super.onTradeCorrect(order, event);
        if (risk != null && ok) {
            risk.onOrderEvent(order, event, previousState, null);
        }
        return ok;
    }

    @Override
    protected boolean onOrderStatus(final MarkedOrder order, final OrderStatusEvent event) {
        addMessage(order, event);

        final OrderState previousState = order.getState();
        final boolean ok = super.onOrderStatus(order, event);
        if (risk != null && ok) {
            risk.onOrderEvent(order, event, previousState, null);
        }
        return ok;
    }

    @Override
    public void onOrderRestated(final MarkedOrder order, final OrderRestateEvent event) {
        // Restatements are recorded like other events but are never passed to the risk manager.
        addMessage(order, event);

        super.onOrderRestated(order, event);
    }

    /**
     * Whatever the base processor hands to the event service, for any destination, goes to
     * NullOrderEventHandler.
     */
    @Override @SuppressWarnings("unchecked")
    protected OrderEventHandler getEventService(final long destinationId) {
        // no-op event service
        return NullOrderEventHandler.INSTANCE;
    }

    /**
     * Chooses the set for a new order and registers the order's reference on it. Must run before
     * any other message for that order, since every later addMessage reads the set assigned here.
     */
    protected void addSet(final OrderNewRequest request, final MarkedOrder order) {
        // find exact parent set when available, or create new set
        MarkedSet set = null;
        // Both parent ids must be present on the request; otherwise the order starts its own set.
        if (request.hasParentSourceId() && request.hasParentOrderId()) {
            final MarkedOrder parent = find(order.getParentSourceId(), order.getParentOrderId());
            // A parent that can't be found only logs a warning, and the child falls through to a
            // fresh set.
            if (parent == null) {
                LOG.warn("Can't find parent order (%s:%s) for child order (%s:%s). No link will be maintained")
                        .withAlphanumeric(order.getParentSourceId()).with(order.getParentOrderId())
                        .withAlphanumeric(order.getSourceId()).with(order.getOrderId())
                ;
            } else {
                // The child shares the parent's set, so a parent and its children record into one
                // set, which stays active while any of them still holds a reference.
                set = parent.getSet();
            }
        }

        // create new set when parent is not available
        if (set == null) {
            // A set from the pool is registered as active at once, so its sequences count in
            // buildRemainingSet from the first message.
            set = setPool.acquire();
            activeSets.add(set);
        }

        // setup order fields and referencing
        order.setProcessor(this);
        order.setSet(set);
        // Each order holds one reference; for example, a parent with two children brings the count
        // to 3, and only the third removeSet recycles the set.
        set.incrementReference();

        // Records the new-order request itself as the first sequence for this order.
        addMessage(order, request);
    }

    protected void removeSet(final MarkedOrder order) {
        final MarkedSet set = order.getSet();
        order.setProcessor(null);
        order.setSet(null);
        // Only the last order to leave returns the set to the pool; until then its sequences,
        // including those of departed orders, stay in buildRemainingSet.
        if (set.decrementReference() == 0) {
            activeSets.remove(set);
            setPool.release(set);
        }
    }

    private void addMessage(MarkedOrder order, TradeApiMessage message) {
        final MarkedSet set = order.getSet();
        // Repeated consecutive sequences and negative ones are filtered out inside
        // MarkedSet.addSequence.
        set.addSequence(message.getSequence());
    }

    public MarkedRemainingSet buildRemainingSet() {
        final LongArrayList sequences = new LongArrayList(4096);

        // Only sets that still have references are read; sets already returned to the pool
        // contribute nothing.
        for (final MarkedSet set : activeSets) {
            set.copySequences(sequences);
        }
        // Sets are appended one after another, so the result is not yet ordered. For example, sets
        // [2, 9] and [5] give [2, 9, 5], which sorts to [2, 5, 9], the ascending order
        // MarkedRemainingSet.contains depends on.
        sequences.sort();

        return new MarkedRemainingSet(sequences);
    }

}
