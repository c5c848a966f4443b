/*
 * Keeps an in-memory view of the backend's orders. It extends the full order processor, so the
 * base class applies each request and execution event to a cached BackendOrder, and this class
 * adds history recording, a risk-manager update and a listener callback around each step. Requests
 * are recorded and moved to the front of a most-recently-used chain. New orders are also routed
 * and linked to their parent before risk and the listener see them. Events run through the base
 * class first and are usually forwarded only when it accepts them, with the state from before the
 * event passed to risk. Risk, kill-switch and position messages become RiskManager calls, each
 * skipped when no risk manager was supplied.
 */
package lansaren.ember.backend;

import lansaren.anvil.util.CharSequenceUtil;
import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.clock.SystemEpochClock;
import lansaren.ember.app.EmberAppHelper;
import lansaren.ember.message.risk.KillSwitchAction;
import lansaren.ember.message.risk.KillSwitchEvent;
import lansaren.ember.message.risk.KillSwitchRequest;
import lansaren.ember.message.risk.RiskTableSnapshotRequest;
import lansaren.ember.message.risk.RiskTableSnapshotResponse;
import lansaren.ember.message.risk.RiskUpdateRequest;
import lansaren.ember.message.risk.RiskUpdateResponse;
import lansaren.ember.message.trade.MultiLegReportingType;
import lansaren.ember.message.trade.MutableOrderTradeReportEvent;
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
import lansaren.ember.message.trade.oms.PositionRequest;
import lansaren.ember.message.trade.oms.PositionResetRequest;
import lansaren.ember.message.trade.oms.PositionSnapshot;
import lansaren.ember.service.NullOrderEventHandler;
import lansaren.ember.service.OrderEventHandler;
import lansaren.ember.service.PositionRequestHandler;
import lansaren.ember.service.RiskEventHandler;
import lansaren.ember.service.RiskRequestHandler;
import lansaren.ember.service.data.ExtendedInstrumentInfo;
import lansaren.ember.service.data.OrderState;
import lansaren.ember.service.data.Trade;
import lansaren.ember.service.engine.EngineSecurityMetadataService;
import lansaren.ember.service.engine.TradingMessages;
import lansaren.ember.service.engine.router.OrderRouter;
import lansaren.ember.service.oms.cache.OrdersCacheSettings;
import lansaren.ember.service.oms.position.InvalidLimitUpdateException;
import lansaren.ember.service.oms.position.Projection;
import lansaren.ember.service.oms.position.ProjectionPath;
import lansaren.ember.service.oms.position.ProjectionPathParser;
import lansaren.ember.service.oms.risk.RiskManager;
import lansaren.ember.service.op.FullOrderProcessorEx;
import lansaren.ember.util.CharSeqCounter;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;

import java.util.function.BiConsumer;
import java.util.function.BiPredicate;

import javax.annotation.Nonnull;

public final class BackendOrderProcessor extends FullOrderProcessorEx<BackendOrder> implements RiskRequestHandler, RiskEventHandler, PositionRequestHandler {

    private static final Log LOG = LogFactory.getLog(BackendOrderProcessor.class);

    /**
     * riskManager, orderRouter, listener, dmaDestinationSet and smp are each checked for null
     * before use, and riskObserver is only touched when riskManager is present, so any of them may
     * be left null.
     */
    private final RiskManager           riskManager;
    private final RiskTableObserver     riskObserver;
    private final OrderRouter           orderRouter;
    private final BiConsumer<BackendOrder, TradeApiMessage> listener;
    private final EmberAppHelper.DmaDestinationSet dmaDestinationSet;
    private final EngineSecurityMetadataService smp;

    // list of recently accessed orders. The most recently accessed is in front
    private BackendOrder lastOrder;

    BackendOrderProcessor(
            OrdersCacheSettings ordersCacheSettings,
            OrderRouter orderRouter,
            EngineSecurityMetadataService smp,
            RiskManager riskManager,
            RiskTableObserver riskObserver,
            BiConsumer<BackendOrder, TradeApiMessage> listener,
            EmberAppHelper.DmaDestinationSet dmaDestinationSet)
    {
        // Orders come from a factory that builds a fresh BackendOrder, and the message counter is
        // started from the current epoch time of the system clock.
        super(
            () -> new BackendOrder(),
            ordersCacheSettings,
            null,
            SystemEpochClock.INSTANCE,
            new TradingMessages(new CharSeqCounter(SystemEpochClock.INSTANCE.time()))
        );

        this.smp = smp;
        this.orderRouter = orderRouter;
        this.riskManager = riskManager;
        this.riskObserver = riskObserver;
        this.listener = listener;
        this.dmaDestinationSet = dmaDestinationSet;
    }

    @Override
    public void onKillSwitchRequest(final KillSwitchRequest request) {
        // do nothing
    }

    /**
     * The projection path is resolved against the risk manager's own projections, and any action
     * other than HALT resumes trading on that path. Any failure, including a parse failure, is
     * logged and not rethrown.
     */
    @Override
    public void onKillSwitchEvent(final KillSwitchEvent event) {
        if (riskManager != null) {
            try {
                final ProjectionPathParser projectionPathParser = new ProjectionPathParser();
                projectionPathParser.parse(event.getProjectionPath(), riskManager::lookup);

                if (event.getAction() == KillSwitchAction.HALT) {
                    riskManager.haltTrading(projectionPathParser, 0, event.getReason());
                } else {
                    riskManager.resumeTrading(projectionPathParser);
                }
            } catch (Throwable e) {
                LOG.error("Can't update trading halt state because of unknown error: %s").with(e);
            }
        }
    }

    /**
     * Answers false when there is no risk manager; otherwise the path is parsed with the same
     * lookup used for kill-switch events, and parse errors here are not caught.
     */
    public boolean isTradingHalted(final String projectionPath) {
        if (riskManager != null) {
            final ProjectionPath path = new ProjectionPathParser().parse(projectionPath, riskManager::lookup);
            return riskManager.isTradingHalted(path);
        }
        return false;
    }

    /**
     * Limits change only for a projection the risk manager recognizes, and an unknown projection
     * is ignored. The observer is told only after updateRiskLimits returns, so an
     * InvalidLimitUpdateException skips the notification and is dropped without a log entry, while
     * any other error is logged.
     */
    @Override
    public void onRiskUpdateRequest (RiskUpdateRequest request) {
        if (riskManager != null) {
            try {
                final Projection projection = riskManager.lookup(request.getProjection());
                if (projection != null) {
                    riskManager.updateRiskLimits(projection, request.getCommands());
                    riskObserver.onUpdate(request);
                }
            } catch (InvalidLimitUpdateException ignored) {
            } catch (Throwable e) {
                LOG.error("Can't update risks because of unknown error: %s").with(e);
            }
        }
    }

    /**
     * The response is passed straight to the observer, as long as a risk manager exists.
     */
    @Override
    public void onRiskUpdateResponse(RiskUpdateResponse response) {
        if (riskManager != null) {
            riskObserver.onUpdate(response);
        }
    }

    @Override
    public void onRiskTableSnapshotRequest(RiskTableSnapshotRequest request) {
        // do nothing
    }

    @Override
    public void onRiskTableSnapshotResponse(RiskTableSnapshotResponse response) {
        // do nothing
    }

    <Cookie> boolean iterateRecentOrders(BiPredicate<BackendOrder, Cookie> visitor, Cookie cookie) {
        // Walks from the most recent order along next links. It returns true at the first order
        // the visitor accepts, and false when the chain is empty or no visitor call returns true.
        for (BackendOrder order = lastOrder; order != null; order = order.next) {
            if (visitor.test(order, cookie)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every successful lookup moves the found order to the head of the recent chain and marks it
     * modified, including the parent lookups made while registering a child; a miss leaves the
     * chain unchanged.
     */
    @Override
    public BackendOrder find(@Alphanumeric long sourceId, @Nonnull CharSequence orderId) {
        final BackendOrder result = super.find(sourceId, orderId);
        if (result != null) {
            refreshMRU(result);
        }
        return result;
    }

    // --------------------------------
    // Supported Order Flow
    // --------------------------------

    @Override
    protected void initOrder(BackendOrder order, OrderNewRequest request) {
        // The instrument is resolved first because the default currency is read from it.
        initializeOrderInstrument(order);
        initializeOrderCurrency(order);
    }

    private void initializeOrderInstrument(BackendOrder order) {
        if (smp != null) {
            // A null or empty symbol is never looked up, so such an order gets no instrument here.
            if (!CharSequenceUtil.isEmptyOrNull(order.getSymbol())) {
                order.setInstrument(smp.get(order.getSymbol()));
            }
        }
    }

    private void initializeOrderCurrency(BackendOrder order) {
        // Long.MIN_VALUE marks an order without a currency. An explicitly given currency is never
        // overwritten, and the marker stays when no instrument was resolved.
        if (order.getCurrency() == Long.MIN_VALUE) {
            final ExtendedInstrumentInfo instrumentInfo = order.getInstrument();
            if (instrumentInfo != null) {
                order.setCurrency(instrumentInfo.getDefaultOrderCurrency());
            }
        }
    }

    /**
     * The order enters the recent chain before its parent is looked up, so the parent's find moves
     * the parent ahead of it. For child C of parent P the chain then reads P, C, followed by older
     * orders.
     */
    @Override
    protected void handleNewOrderRequest(OrderNewRequest request, BackendOrder order) {
        order.addHistory(request);

        insertToMRU(order);
        maintainParentChild(order);

        if (orderRouter != null) {
            // The destination is assigned before the DMA check, which reads the destination id
            // just set; without a router the order keeps whatever destination it already had.
            order.setDestination(orderRouter.getServiceId(request, order));
        }

        if (dmaDestinationSet != null) {
            order.setDMA(dmaDestinationSet.isDMA(order.getDestinationId()));
        }

        // Risk sees the order only after routing and the DMA flag are set, and the listener is
        // notified last.
        if (riskManager != null) {
            riskManager.onNewOrderRequest(order, request, null);
        }
        
        if (listener != null) {
            listener.accept(order, request);
        }
    }

    @Override
    protected void handleCancelOrderRequest(OrderCancelRequest request, BackendOrder order) {
        // Cancel, replace and status requests act on an order that is already cached, so they
        // refresh its place in the recent chain instead of inserting it.
        order.addHistory(request);
        refreshMRU(order);
        
        if (riskManager != null) {
            riskManager.onCancelOrderRequest(order, request, null);
        }
        
        if (listener != null) {
            listener.accept(order, request);
        }
    }

    @Override
    protected void handleReplaceOrderRequest(OrderReplaceRequest request, BackendOrder order) {
        order.addHistory(request);
        refreshMRU(order);
        
        if (riskManager != null) {
            riskManager.onReplaceOrderRequest(order, request, null);
        }
        
        if (listener != null) {
            listener.accept(order, request);
        }
    }

    @Override
    protected void handleOrderStatusRequest(BackendOrder order, OrderStatusRequest request) {
        order.addHistory(request);
        refreshMRU(order);
        
        // Status requests are not passed to the risk manager; only the listener hears about them.
        if (listener != null) {
            listener.accept(order, request);
        }
    }

    // --------------------------------
    // Order's Response Handling
    // --------------------------------

    @Override
    public boolean onOrderPendingNew(BackendOrder order, OrderPendingNewEvent event) {
        // History is recorded before the base class runs, so an event the base class rejects still
        // stays in the order's history. The plain event handlers below, through onOrderStatus,
        // follow the same steps.
        order.addHistory(event);

        // State is captured before the base class changes it, so risk receives the pre-event
        // state. Risk and the listener run only when the base class accepted the event.
        final OrderState previousState = order.getState();
        final boolean result = super.onOrderPendingNew(order, event);

        if (result) {
            if (riskManager != null) {
                riskManager.onOrderEvent(order, event, previousState, null);
            }
            if (listener != null) {
                listener.accept(order, event);
            }
        }

        return result;
    }

    @Override
    public boolean onOrderNew(BackendOrder order, OrderNewEvent event) {
        order.addHistory(event);
        
        final OrderState previousState = order.getState();
        final boolean result = super.onOrderNew(order, event);

        if (result) {
            if (riskManager != null) {
                riskManager.onOrderEvent(order, event, previousState, null);
            }
            if (listener != null) {
                listener.accept(order, event);
            }
        }

        return result;
    }

    @Override
    public boolean onOrderReject(BackendOrder order, OrderRejectEvent event) {
        order.addHistory(event);
        
        final OrderState previousState = order.getState();
        final boolean result = super.onOrderReject(order, event);

        if (result) {
            if (riskManager != null) {
                riskManager.onOrderEvent(order, event, previousState, null);
            }
            if (listener != null) {
                listener.accept(order, event);
            }
        }

        return result;
    }

    @Override
    public boolean onOrderPendingCancel(BackendOrder order, OrderPendingCancelEvent event) {
        order.addHistory(event);
        
        final OrderState previousState = order.getState();
        final boolean result = super.onOrderPendingCancel(order, event);

        if (result) {
            if (riskManager != null) {
                riskManager.onOrderEvent(order, event, previousState, null);
            }
            if (listener != null) {
                listener.accept(order, event);
            }
        }

        return result;
    }

    @Override
    public boolean onOrderCancel(BackendOrder order, OrderCancelEvent event) {
        order.addHistory(event);
        
        final OrderState previousState = order.getState();
        final boolean result = super.onOrderCancel(order, event);

        if (result) {
            if (riskManager != null) {
                riskManager.onOrderEvent(order, event, previousState, null);
            }
            if (listener != null) {
                listener.accept(order, event);
            }
        }

        return result;
    }

    @Override
    public boolean onOrderCancelReject(BackendOrder order, OrderCancelRejectEvent event) {
        order.addHistory(event);
        
        final OrderState previousState = order.getState();
        final boolean result = super.onOrderCancelReject(order, event);

        if (result) {
            if (riskManager != null) {
                riskManager.onOrderEvent(order, event, previousState, null);
            }
            if (listener != null) {
                listener.accept(order, event);
            }
        }

        return result;
    }

    @Override
    public boolean onOrderPendingReplace(BackendOrder order, OrderPendingReplaceEvent event) {
        order.addHistory(event);
        
        final OrderState previousState = order.getState();
        final boolean result = super.onOrderPendingReplace(order, event);

        if (result) {
            if (riskManager != null) {
                riskManager.onOrderEvent(order, event, previousState, null);
            }
            if (listener != null) {
                listener.accept(order, event);
            }
        }

        return result;
    }

    @Override
    public boolean onOrderReplace(BackendOrder order, OrderReplaceEvent event) {
        order.addHistory(event);
        
        final OrderState previousState = order.getState();
        final boolean result = super.onOrderReplace(order, event);

        if (result) {
            if (riskManager != null) {
                riskManager.onOrderEvent(order, event, previousState, null);
            }
            if (listener != null) {
                listener.accept(order, event);
            }
        }

        return result;
    }

    @Override
    public boolean onOrderReplaceReject(BackendOrder order, OrderReplaceRejectEvent event) {
        order.addHistory(event);
        
        final OrderState previousState = order.getState();
        final boolean result = super.onOrderReplaceReject(order, event);

        if (result) {
            if (riskManager != null) {
                riskManager.onOrderEvent(order, event, previousState, null);
            }
            if (listener != null) {
                listener.accept(order, event);
            }
        }

        return result;
    }

    @Override
    public boolean onTradeReport(BackendOrder order, OrderTradeReportEvent event) {
        // Unlike the plain events, trade history is recorded only after the base class decides. An
        // accepted report is kept, and so is a rejected one flagged as an individual leg of a
        // multi-leg security; any other rejected report leaves no trace.
        final OrderState previousState = order.getState();
        final boolean result = super.onTradeReport(order, event);

        // A rejected leg report still reaches history and the listener but never the risk manager.
        // Example: result false with INDIVIDUAL_LEG_SECURITY makes isSingleLegTrade true, so
        // history and the listener run while the risk branch is skipped.
        final boolean isSingleLegTrade = !result && event.getMultiLegReportingType() == MultiLegReportingType.INDIVIDUAL_LEG_SECURITY;
        if (result || isSingleLegTrade) {
            order.addHistory(event);
            if (result) {
                // When an accepted report lacks a quantity or price and is mutable, both values
                // are copied from the order's last trade. This happens only if that trade's
                // execution id equals the event id, so risk and the listener see the fill the base
                // class recorded. Both fields are overwritten together, even when only one was
                // missing.
                if ((!event.hasTradeQuantity() || !event.hasTradePrice()) && event instanceof MutableOrderTradeReportEvent) {
                    final Trade trade = order.getLastTrade();
                    if (trade != null && CharSequenceUtil.equals(trade.getExecutionId(), event.getEventId())) {
                        final MutableOrderTradeReportEvent tradeEvent = (MutableOrderTradeReportEvent) event;
                        tradeEvent.setTradeQuantity(trade.getFillQuantity());
                        tradeEvent.setTradePrice(trade.getFillPrice());
                    }
                }

                if (riskManager != null) {
                    riskManager.onOrderEvent(order, event, previousState, null);
                }
            }
            if (listener != null) {
                listener.accept(order, event);
            }
        }

        return result;
    }

    @Override
    public boolean onTradeCancel(BackendOrder order, OrderTradeCancelEvent event) {
        final OrderState previousState = order.getState();
        final boolean result = super.onTradeCancel(order, event);

        // Same leg rule as for trade reports: a rejected leg cancel is recorded and sent to the
        // listener but not to risk.
        final boolean isSingleLegTrade = !result && event.getMultiLegReportingType() == MultiLegReportingType.INDIVIDUAL_LEG_SECURITY;
        if (result || isSingleLegTrade) {
            order.addHistory(event);
            if (result && riskManager != null) {
                riskManager.onOrderEvent(order, event, previousState, null);
            }
            if (listener != null) {
                listener.accept(order, event);
            }
        }

        return result;
    }

    @Override
    public boolean onTradeCorrect(BackendOrder order, OrderTradeCorrectEvent event) {
        final OrderState previousState = order.getState();
        final boolean result = super.onTradeCorrect(order, event);

        // Same leg rule again: a rejected leg correction reaches history and the listener only.
        final boolean isSingleLegTrade = !result && event.getMultiLegReportingType() == MultiLegReportingType.INDIVIDUAL_LEG_SECURITY;
        if (result || isSingleLegTrade) {
            order.addHistory(event);
            if (result && riskManager != null) {
                riskManager.onOrderEvent(order, event, previousState, null);
            }
            if (listener != null) {
                listener.accept(order, event);
            }
        }

        return result;
    }

    @Override
    protected boolean onOrderStatus(BackendOrder order, OrderStatusEvent event) {
        order.addHistory(event);
        
        final OrderState previousState = order.getState();
        final boolean result = super.onOrderStatus(order, event);

        if (result) {
            if (riskManager != null) {
                riskManager.onOrderEvent(order, event, previousState, null);
            }
            if (listener != null) {
                listener.accept(order, event);
            }
        }

        return result;
    }

    @Override
    public void onOrderRestated(BackendOrder order, OrderRestateEvent event) {
        // The base class returns no result for a restatement, so risk and the listener are called
        // every time, with no acceptance check.
        order.addHistory(event);

        final OrderState previousState = order.getState();
        super.onOrderRestated(order, event);

        if (riskManager != null) {
            riskManager.onOrderEvent(order, event, previousState, null);
        }
        if (listener != null) {
            listener.accept(order, event);
        }
    }

    @Override
    public void onPositionRequest(PositionRequest request) {
        // do nothing
    }

    @Override
    public void onPositionSnapshot(PositionSnapshot snapshot) {
        // The path is resolved with the risk manager's lookup. The snapshot's size, average cost
        // and realized PnL are then handed to adjustPosition together with its isRelative flag.
        if (riskManager != null) {
            final ProjectionPathParser projectionPathParser = new ProjectionPathParser();
            projectionPathParser.parse(snapshot.getProjectionPath(), riskManager::lookup);
            riskManager.adjustPosition(
                    projectionPathParser,
                    snapshot.isRelative(),
                    snapshot.getSize(),
                    snapshot.getAverageCost(),
                    snapshot.getRealizedPnL());
        }
    }

    @Override
    public void onPositionReset(PositionResetRequest request) {
        // Only a reset with a null or empty projection does anything, and it resets the root
        // projection; a reset naming a projection is ignored here.
        if (riskManager != null && CharSequenceUtil.isEmptyOrNull(request.getProjection())) {
            riskManager.resetPosition(Projection.ROOT, request.isDaily(), request.getTimestamp());
        }
    }

    // --------------------------------
    // Internal Methods
    // --------------------------------

    @Override
    protected OrderEventHandler getEventService(final long destinationId) {
        // Every destination id maps to the same shared handler.
        return NullOrderEventHandler.INSTANCE;
    }

    private void maintainParentChild(final BackendOrder order) {
        // If the parent id has no cached parent order, the child stays unlinked. A successful
        // lookup also moves the parent to the front of the recent chain.
        if (order.getParentOrderId() != null) {
            BackendOrder parent = find(order.getParentSourceId(), order.getParentOrderId());
            if (parent != null) {
                parent.linkChild(order);
            }
        }
    }

    private void refreshMRU(BackendOrder order) {
        // An order already at the head stays in place. Otherwise it must be unlinked first,
        // because insertToMRU asserts that both of its links are null.
        if (lastOrder != order) {
            order.removeFromMRU();
            insertToMRU(order);
        }
        // The order is marked modified even when its position did not change.
        order.isModified = true;
    }

    private void insertToMRU(BackendOrder order) {
        // Callers must pass an order that is not linked into the chain; these checks run only with
        // assertions enabled.
        assert (order.next == null);
        assert (order.prev == null);

        // With an empty chain the order simply becomes the head, and the identity check keeps an
        // order from being inserted before itself.
        if (lastOrder != null && lastOrder != order) {
            order.insertBefore(lastOrder);
        }

        lastOrder = order;
        order.isModified = true;
    }
}
