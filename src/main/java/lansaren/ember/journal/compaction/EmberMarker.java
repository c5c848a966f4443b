/*
 * Implements the Ember message handler for compaction. Order requests and order events go to a
 * MarkingOrderProcessor, which can later build the set of marked remaining orders. Position
 * snapshots, position resets and risk updates are applied to the risk manager when one was given,
 * and service kill-switch requests go to the service manager. Every other message is ignored, so
 * it has no effect on what the marker or the risk manager hold. Failures while applying positions
 * or risk updates are caught and logged instead of being rethrown.
 */
package lansaren.ember.journal.compaction;

import lansaren.anvil.message.NodeStatusEvent;
import lansaren.anvil.message.ShutdownRequest;
import lansaren.anvil.message.ShutdownResponse;
import lansaren.anvil.service.proxy.ServiceOverloadException;
import lansaren.anvil.util.CharSequenceUtil;
import lansaren.ember.app.EmberAppHelper;
import lansaren.ember.journal.compaction.marker.MarkedRemainingSet;
import lansaren.ember.journal.compaction.marker.MarkingOrderProcessor;
import lansaren.ember.message.risk.KillSwitchEvent;
import lansaren.ember.message.risk.KillSwitchRequest;
import lansaren.ember.message.risk.RiskTableSnapshotRequest;
import lansaren.ember.message.risk.RiskTableSnapshotResponse;
import lansaren.ember.message.risk.RiskUpdateRequest;
import lansaren.ember.message.risk.RiskUpdateResponse;
import lansaren.ember.message.service.ServiceKillSwitchRequest;
import lansaren.ember.message.service.ServiceListRequest;
import lansaren.ember.message.smd.BondUpdate;
import lansaren.ember.message.smd.CfdUpdate;
import lansaren.ember.message.smd.CurrencyUpdate;
import lansaren.ember.message.smd.CustomInstrumentUpdate;
import lansaren.ember.message.smd.EquityUpdate;
import lansaren.ember.message.smd.EtfUpdate;
import lansaren.ember.message.smd.FutureUpdate;
import lansaren.ember.message.smd.IndexUpdate;
import lansaren.ember.message.smd.OptionUpdate;
import lansaren.ember.message.smd.SyntheticUpdate;
import lansaren.ember.message.trade.OrderCancelEvent;
import lansaren.ember.message.trade.OrderCancelRejectEvent;
import lansaren.ember.message.trade.OrderCancelRequest;
import lansaren.ember.message.trade.OrderMassCancelRequest;
import lansaren.ember.message.trade.OrderMassStatusRequest;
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
import lansaren.ember.message.trade.SessionStatusEvent;
import lansaren.ember.message.trade.oms.BinaryMessage;
import lansaren.ember.message.trade.oms.OrderDiscardRequest;
import lansaren.ember.message.trade.oms.PositionRequest;
import lansaren.ember.message.trade.oms.PositionResetRequest;
import lansaren.ember.message.trade.oms.PositionSnapshot;
import lansaren.ember.service.Ember;
import lansaren.ember.service.engine.router.OrderRouter;
import lansaren.ember.service.oms.cache.OrdersCacheSettings;
import lansaren.ember.service.oms.position.InvalidLimitUpdateException;
import lansaren.ember.service.oms.position.Projection;
import lansaren.ember.service.oms.position.ProjectionPathParser;
import lansaren.ember.service.oms.risk.RiskManager;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;

import java.util.function.Function;

final class EmberMarker implements Ember {
    private static final Log LOG = LogFactory.getLog(EmberMarker.class);

    /**
     * A single parser is reused for every snapshot. parse fills it and the filled parser is then
     * passed to adjustPosition, so those two calls must stay in that order.
     */
    private final ProjectionPathParser projectionPathParser = new ProjectionPathParser();
    /**
     * Receives all order traffic that matters for marking; the remaining set is built from what it
     * has seen.
     */
    private final MarkingOrderProcessor marker;
    private final RiskManager risk;
    /**
     * Null when there is no risk manager. It is read only after the null check on risk.
     */
    private final Function<CharSequence, Projection> projectionLookup;
    private final ServiceManager serviceManager;

    public EmberMarker(OrdersCacheSettings cacheSettings,
                       OrderRouter orderRouter,
                       EmberAppHelper.DmaDestinationSet dmaDestinationSet,
                       RiskManager riskManager,
                       ServiceManager serviceManager) {
        // The marker gets the risk manager as passed in, even when it is null.
        marker = new MarkingOrderProcessor(cacheSettings, orderRouter, dmaDestinationSet, riskManager);
        risk = riskManager;
        // Evaluating a bound method reference on a null receiver throws NullPointerException, so
        // the lookup is only created when a risk manager exists.
        projectionLookup = riskManager == null ? null : riskManager::lookup;
        this.serviceManager = serviceManager;
    }

    /**
     * Returns whatever the marker has built from the order messages handed to it before this call.
     */
    public MarkedRemainingSet buildRemainingSet() {
        return marker.buildRemainingSet();
    }

    @Override
    public void onNewOrderRequest(OrderNewRequest request) {
        // New, cancel and replace requests are passed on unchanged; the marker decides what each
        // one means for the remaining set.
        marker.onNewOrderRequest(request);
    }

    @Override
    public void onCancelOrderRequest(OrderCancelRequest request) {
        marker.onCancelOrderRequest(request);
    }

    @Override
    public void onReplaceOrderRequest(OrderReplaceRequest request) {
        marker.onReplaceOrderRequest(request);
    }

    /**
     * Status, discard and mass requests are not forwarded, so they never change the marked set.
     */
    @Override
    public void onOrderStatusRequest(OrderStatusRequest request) {
        // NOP
    }

    @Override
    public void onDiscardOrderRequest(OrderDiscardRequest request) {
        // NOP
    }

    @Override
    public void onMassCancelOrderRequest(OrderMassCancelRequest request) {
        // NOP
    }

    @Override
    public void onMassOrderStatusRequest(OrderMassStatusRequest request) {
        // NOP
    }

    @Override
    public void onOrderPendingNewEvent(OrderPendingNewEvent event) {
        // Every order lifecycle event below, from pending-new to restate, is forwarded to the
        // marker in the same way.
        marker.onOrderPendingNewEvent(event);
    }

    @Override
    public void onOrderNewEvent(OrderNewEvent event) {
        marker.onOrderNewEvent(event);
    }

    @Override
    public void onOrderRejectEvent(OrderRejectEvent event) {
        marker.onOrderRejectEvent(event);
    }

    @Override
    public void onOrderPendingCancelEvent(OrderPendingCancelEvent event) {
        marker.onOrderPendingCancelEvent(event);
    }

    @Override
    public void onOrderCancelEvent(OrderCancelEvent event) {
        marker.onOrderCancelEvent(event);
    }

    @Override
    public void onOrderCancelRejectEvent(OrderCancelRejectEvent event) {
        marker.onOrderCancelRejectEvent(event);
    }

    @Override
    public void onOrderPendingReplaceEvent(OrderPendingReplaceEvent event) {
        marker.onOrderPendingReplaceEvent(event);
    }

    @Override
    public void onOrderReplaceEvent(OrderReplaceEvent event) {
        marker.onOrderReplaceEvent(event);
    }

    @Override
    public void onOrderReplaceRejectEvent(OrderReplaceRejectEvent event) {
        marker.onOrderReplaceRejectEvent(event);
    }

    @Override
    public void onOrderTradeReportEvent(OrderTradeReportEvent event) {
        // Trade report, cancel and correct events reach the marker too.
        marker.onOrderTradeReportEvent(event);
    }

    @Override
    public void onOrderTradeCancelEvent(OrderTradeCancelEvent event) {
        marker.onOrderTradeCancelEvent(event);
    }

    @Override
    public void onOrderTradeCorrectEvent(OrderTradeCorrectEvent event) {
        marker.onOrderTradeCorrectEvent(event);
    }

    @Override
    public void onOrderStatusEvent(OrderStatusEvent event) {
        marker.onOrderStatusEvent(event);
    }

    @Override
    public void onOrderRestateEvent(OrderRestateEvent event) {
        marker.onOrderRestateEvent(event);
    }

    /**
     * Security master updates for each instrument kind are ignored here.
     */
    @Override
    public void onBondUpdate(BondUpdate update) {
        // NOP
    }

    @Override
    public void onCfdUpdate(CfdUpdate update) {
        // NOP
    }

    @Override
    public void onCurrencyUpdate(CurrencyUpdate update) {
        // NOP
    }

    @Override
    public void onCustomInstrumentUpdate(CustomInstrumentUpdate update) {
        // NOP
    }

    @Override
    public void onEquityUpdate(EquityUpdate update) {
        // NOP
    }

    @Override
    public void onEtfUpdate(EtfUpdate update) {
        // NOP
    }

    @Override
    public void onFutureUpdate(FutureUpdate update) {
        // NOP
    }

    @Override
    public void onIndexUpdate(IndexUpdate update) {
        // NOP
    }

    @Override
    public void onOptionUpdate(OptionUpdate update) {
        // NOP
    }

    @Override
    public void onSyntheticUpdate(SyntheticUpdate update) {
        // NOP
    }

    /**
     * Node status, shutdown, binary and kill-switch messages are ignored.
     */
    @Override
    public void onNodeStatusEvent(NodeStatusEvent event) {
        // NOP
    }

    @Override
    public void onShutdownRequest(ShutdownRequest request) {
        // NOP
    }

    @Override
    public void onShutdownResponse(ShutdownResponse response) {
        // NOP
    }

    @Override
    public void onBinaryMessage(BinaryMessage msg) {
        // NOP
    }

    @Override
    public void onKillSwitchRequest(KillSwitchRequest request) {
        // NOP
    }

    @Override
    public void onKillSwitchEvent(KillSwitchEvent event) {
        // NOP
    }

    @Override
    public void onServiceListRequest(ServiceListRequest request) {
        // NOP
    }

    /**
     * Position requests do not change state; only snapshots, resets and risk updates below do.
     */
    @Override
    public void onPositionRequest(PositionRequest request) {
        // NOP
    }

    @Override
    public void onPositionSnapshot(PositionSnapshot snapshot) {
        // Without a risk manager there is nothing to apply the snapshot to, so it is logged and
        // dropped.
        if (risk == null) {
            LOG.warn("Received Position Snapshot but there are no positions defined");
            return;
        }

        try {
            // The projection path is resolved through the risk manager's lookup before the
            // adjustment uses the parser.
            projectionPathParser.parse(snapshot.getProjectionPath(), projectionLookup);
            // Size, average cost and realized PnL are passed through as they are, together with
            // the relative flag from the snapshot.
            risk.adjustPosition(projectionPathParser, snapshot.isRelative(), snapshot.getSize(),
                    snapshot.getAverageCost(), snapshot.getRealizedPnL());
        } catch (Throwable e) {
            // Catching Throwable keeps one bad snapshot from stopping the handling of later
            // messages; the path and the cause are logged.
            LOG.error("Can't update position %s from snapshot: %s").with(snapshot.getProjectionPath()).with(e);
        }
    }

    @Override
    public void onPositionReset(PositionResetRequest request) throws ServiceOverloadException {
        try {
            // Without a risk manager the reset only produces a warning.
            if (risk != null) {
                if (CharSequenceUtil.isEmptyOrNull(request.getProjection()))
                    risk.resetPosition(Projection.ROOT, request.isDaily(), request.getTimestamp());
            } else
                LOG.warn("Received Position Reset but there are no positions defined");
        } catch (Throwable e) {
            // Any failure during the reset is logged with the requested projection.
            LOG.error("Can't reset position %s: %s").with(request.getProjection()).with(e);
        }
    }

    @Override
    public void onRiskUpdateRequest(RiskUpdateRequest request) {
        // Without a risk manager the request is logged and dropped.
        if (risk == null) {
            LOG.warn("Received Risk Update Request but there are no risks defined");
            return;
        }

        try {
            // An unknown projection name gives null, and the request is then skipped without a log
            // entry.
            Projection projection = risk.lookup(request.getProjection());

            if (projection != null) {
                risk.updateRiskLimits(projection, request.getCommands());
            }
        } catch (InvalidLimitUpdateException ignored) {
            // NOP
        } catch (Throwable e) {
            // An InvalidLimitUpdateException is dropped without logging; any other failure is
            // logged here.
            LOG.error("Can't update risks because of unknown error: %s").with(e);
        }
    }

    /**
     * Risk responses and risk table snapshot messages are ignored.
     */
    @Override
    public void onRiskUpdateResponse(RiskUpdateResponse response) {
        // NOP
    }

    @Override
    public void onRiskTableSnapshotRequest(RiskTableSnapshotRequest request) {
        // NOP
    }

    @Override
    public void onRiskTableSnapshotResponse(RiskTableSnapshotResponse response) {
        // NOP
    }

    @Override
    public void onServiceKillSwitchRequest(ServiceKillSwitchRequest request) {
        // Passed straight to the service manager, the only service message this class acts on.
        serviceManager.onServiceKillSwitchRequest(request);
    }

    /**
     * Session status events are ignored.
     */
    @Override
    public void onSessionStatusEvent(SessionStatusEvent event) {
        // NOP
    }
}
