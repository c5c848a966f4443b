/*
 * Filters a replayed journal into a compacted snapshot during the sweep pass. Order requests (new,
 * cancel, replace) and order events are written to the snapshot only when the remaining set built
 * by the mark pass contains them. Kill-switch requests and events are written unconditionally.
 * Every other message type is dropped. Both collaborators come from the constructor and are never
 * replaced, so each instance serves one sweep. Positions, risks, service kill switches and the
 * sequence reset are appended by the owning processor after the journal has been replayed, not
 * here.
 */
package lansaren.ember.journal.compaction;

import lansaren.anvil.message.NodeStatusEvent;
import lansaren.anvil.message.ShutdownRequest;
import lansaren.anvil.message.ShutdownResponse;
import lansaren.anvil.service.proxy.ServiceOverloadException;
import lansaren.ember.journal.compaction.marker.MarkedRemainingSet;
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

final class EmberSweeper implements Ember {

    /**
     * Destination of every kept message; writes go straight through in replay order, so the
     * snapshot keeps the journal's relative order among the kept messages.
     */
    private final EmberJournalSnapshot snapshot;
    /**
     * Result of the mark pass; it is only queried here, never changed, so the same answer comes
     * back for a message however often it is asked.
     */
    private final MarkedRemainingSet remainingSet;

    /**
     * Both arguments are used without null checks; a null remaining set fails on the first order
     * message, and a null snapshot fails on the first kept one.
     */
    public EmberSweeper(EmberJournalSnapshot snapshot, MarkedRemainingSet remainingSet) {
        this.snapshot = snapshot;
        this.remainingSet = remainingSet;
    }

    @Override
    public void onNewOrderRequest(OrderNewRequest request) throws ServiceOverloadException {
        // The set is asked about the message object itself; what counts as a match is decided
        // inside MarkedRemainingSet, not in this class.
        if (remainingSet.contains(request))
            snapshot.write(request);
    }

    @Override
    public void onCancelOrderRequest(OrderCancelRequest request) throws ServiceOverloadException {
        // A cancel request survives only on its own membership test; it is not kept just because
        // its original new request was kept.
        if (remainingSet.contains(request))
            snapshot.write(request);
    }

    @Override
    public void onReplaceOrderRequest(OrderReplaceRequest request) throws ServiceOverloadException {
        // Same test as new and cancel requests; a replace outside the set is dropped even if
        // events for it are kept.
        if (remainingSet.contains(request))
            snapshot.write(request);
    }

    /**
     * Status, discard, mass-cancel, mass-status and position requests are left out regardless of
     * the remaining set, so a restored journal contains none of them.
     */
    @Override
    public void onOrderStatusRequest(OrderStatusRequest request) throws ServiceOverloadException {
        // do not write
    }

    @Override
    public void onDiscardOrderRequest(OrderDiscardRequest request) {
        // do not write
    }

    @Override
    public void onMassCancelOrderRequest(OrderMassCancelRequest request) {
        // do not write
    }

    @Override
    public void onMassOrderStatusRequest(OrderMassStatusRequest request) throws ServiceOverloadException {
        // do not write
    }

    @Override
    public void onPositionRequest(PositionRequest request) {
        // do not write
    }

    /**
     * The parameter is named snapshot and hides the field inside this method, so any write added
     * here must use this.snapshot to reach the writer.
     */
    @Override
    public void onPositionSnapshot(PositionSnapshot snapshot) {
        // do not write
    }

    @Override
    public void onPositionReset(PositionResetRequest request) throws ServiceOverloadException {
        // do not write
    }

    @Override
    public void onOrderPendingNewEvent(OrderPendingNewEvent event) {
        // Every order event handler below repeats this membership test, so events and requests are
        // filtered by the same set built in the mark pass.
        if (remainingSet.contains(event))
            snapshot.write(event);
    }

    @Override
    public void onOrderNewEvent(OrderNewEvent event) {
        if (remainingSet.contains(event))
            snapshot.write(event);
    }

    @Override
    public void onOrderRejectEvent(OrderRejectEvent event) {
        if (remainingSet.contains(event))
            snapshot.write(event);
    }

    @Override
    public void onOrderPendingCancelEvent(OrderPendingCancelEvent event) {
        // Pending states are kept or dropped individually, like final states; nothing here ties a
        // pending event to the event that completes it.
        if (remainingSet.contains(event))
            snapshot.write(event);
    }

    @Override
    public void onOrderCancelEvent(OrderCancelEvent event) {
        if (remainingSet.contains(event))
            snapshot.write(event);
    }

    @Override
    public void onOrderCancelRejectEvent(OrderCancelRejectEvent event) {
        if (remainingSet.contains(event))
            snapshot.write(event);
    }

    @Override
    public void onOrderPendingReplaceEvent(OrderPendingReplaceEvent event) {
        if (remainingSet.contains(event))
            snapshot.write(event);
    }

    @Override
    public void onOrderReplaceEvent(OrderReplaceEvent event) {
        if (remainingSet.contains(event))
            snapshot.write(event);
    }

    @Override
    public void onOrderReplaceRejectEvent(OrderReplaceRejectEvent event) {
        if (remainingSet.contains(event))
            snapshot.write(event);
    }

    @Override
    public void onOrderTradeReportEvent(OrderTradeReportEvent event) {
        // Trade reports use the same test as every other order event; no field of the fill is
        // inspected here.
        if (remainingSet.contains(event))
            snapshot.write(event);
    }

    @Override
    public void onOrderTradeCancelEvent(OrderTradeCancelEvent event) {
        if (remainingSet.contains(event))
            snapshot.write(event);
    }

    @Override
    public void onOrderTradeCorrectEvent(OrderTradeCorrectEvent event) {
        if (remainingSet.contains(event))
            snapshot.write(event);
    }

    @Override
    public void onOrderStatusEvent(OrderStatusEvent event) {
        // Status and restate events are filtered like every other order event, although status
        // requests are always dropped above.
        if (remainingSet.contains(event))
            snapshot.write(event);
    }

    @Override
    public void onOrderRestateEvent(OrderRestateEvent event) {
        if (remainingSet.contains(event))
            snapshot.write(event);
    }

    /**
     * Instrument reference updates of every kind are dropped, so the compacted journal carries no
     * security master data.
     */
    @Override
    public void onBondUpdate(BondUpdate update) {
        // do not write
    }

    @Override
    public void onCfdUpdate(CfdUpdate update) {
        // do not write
    }

    @Override
    public void onCurrencyUpdate(CurrencyUpdate update) {
        // do not write
    }

    @Override
    public void onCustomInstrumentUpdate(CustomInstrumentUpdate update) {
        // do not write
    }

    @Override
    public void onEquityUpdate(EquityUpdate update) {
        // do not write
    }

    @Override
    public void onEtfUpdate(EtfUpdate update) {
        // do not write
    }

    @Override
    public void onFutureUpdate(FutureUpdate update) {
        // do not write
    }

    @Override
    public void onIndexUpdate(IndexUpdate update) {
        // do not write
    }

    @Override
    public void onOptionUpdate(OptionUpdate update) {
        // do not write
    }

    @Override
    public void onSyntheticUpdate(SyntheticUpdate update) {
        // do not write
    }

    /**
     * Node status, shutdown and binary messages are not carried into the snapshot.
     */
    @Override
    public void onNodeStatusEvent(NodeStatusEvent event) {
        // do not write
    }

    @Override
    public void onShutdownRequest(ShutdownRequest request) {
        // do not write
    }

    @Override
    public void onShutdownResponse(ShutdownResponse response) {
        // do not write
    }

    @Override
    public void onBinaryMessage(BinaryMessage msg) {
        // do not write
    }

    @Override
    public void onKillSwitchRequest(KillSwitchRequest request) {
        // No membership test is made here: every kill-switch request in the journal is written, in
        // the order it was replayed.
        snapshot.write(request);
    }

    @Override
    public void onKillSwitchEvent(KillSwitchEvent event) {
        // Kill-switch events are likewise written unconditionally, so requests and events of this
        // kind both survive compaction.
        snapshot.write(event);
    }

    @Override
    public void onServiceListRequest(ServiceListRequest request) {
        // do not write
    }

    /**
     * Risk update requests from the journal are dropped; when risk tables are configured, the
     * processor writes the current limits through RiskAppender after this pass.
     */
    @Override
    public void onRiskUpdateRequest(RiskUpdateRequest request) {
        // do not write
    }

    @Override
    public void onRiskUpdateResponse(RiskUpdateResponse response) {
        // do not write
    }

    /**
     * Risk table snapshot responses and requests are queries over existing state and are not
     * written.
     */
    @Override
    public void onRiskTableSnapshotResponse(RiskTableSnapshotResponse response) {
        // do not write
    }

    @Override
    public void onRiskTableSnapshotRequest(RiskTableSnapshotRequest request) {
        // do not write

    }

    /**
     * Dropped here; the processor appends the entries held by ServiceManager after the journal
     * pass instead.
     */
    @Override
    public void onServiceKillSwitchRequest(ServiceKillSwitchRequest request) {
        // do not write
    }

    /**
     * Session status events are dropped too.
     */
    @Override
    public void onSessionStatusEvent(SessionStatusEvent event) {
        // do not write
    }
}
