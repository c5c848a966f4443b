/*
 * Stands in for the Ember service in a backtest. With useSimulator set, it builds a simulated
 * trade connector behind a proxy and a queue. Single-order requests are logged and passed to the
 * proxy, instrument and node-status updates go directly to the connector, and order events and
 * control messages are only logged. With useSimulator off, every connector field stays null, so
 * requests are only logged and work() returns 0.
 */
package lansaren.ember.algorithm.backtest;

import lansaren.anvil.message.NodeStatusEvent;
import lansaren.anvil.message.ShutdownRequest;
import lansaren.anvil.message.ShutdownResponse;
import lansaren.anvil.service.proxy.ServiceOverloadException;
import lansaren.anvil.util.clock.EpochClock;
import lansaren.anvil.util.concurrent.Worker;
import lansaren.anvil.util.concurrent.buffer.RingBuffer;
import lansaren.anvil.util.concurrent.buffer.SPSCRingBuffer;
import lansaren.anvil.util.concurrent.strategy.BackoffIdleStrategy;
import lansaren.anvil.util.counter.NoOpCounterFactory;
import lansaren.ember.connector.sim.SimTradeConnector;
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
import lansaren.ember.service.algorithm.Algorithm;
import lansaren.ember.service.connector.TradeConnectorProxy;
import lansaren.ember.service.connector.TradeConnectorWorker;
import lansaren.gflog.Log;
import lansaren.gflog.LogLevel;

final class EmberSimulator implements Ember {
    private final Log log;
    /**
     * Null unless useSimulator was set; every method that uses it checks for null first.
     */
    private final SimTradeConnector tradeConnector;
    /**
     * Receives the new, cancel, replace and status requests. Null when the simulator is off.
     */
    private final TradeConnectorProxy tradeConnectorProxy;
    /**
     * Consumer side of the proxy's queue; driven only from work().
     */
    private final Worker tradeConnectorWorker;

    public EmberSimulator(Log log, EpochClock epochClock, boolean useSimulator) {
        // Locals start null so each final field is assigned exactly once, whichever branch runs.
        SimTradeConnector tradeConnector = null;
        TradeConnectorWorker worker = null;
        TradeConnectorProxy tradeConnectorProxy = null;

        if (useSimulator) {
            tradeConnector = new SimTradeConnector();
            // The connector reads time from the caller's clock, so simulated orders follow
            // backtest time rather than wall time.
            tradeConnector.setClock(epochClock);

            // A 64 MiB single-producer single-consumer queue. The proxy writes to it and the
            // worker taken from the proxy reads from it, so each side must stay on one thread.
            RingBuffer queue = new SPSCRingBuffer(64 * 1024 * 1024);
            tradeConnectorProxy = new TradeConnectorProxy(
                tradeConnector, queue,
                Thread::new, new BackoffIdleStrategy(), NoOpCounterFactory.INSTANCE, true);

            // Taken from the proxy so that it consumes the same queue the proxy was built with.
            worker = tradeConnectorProxy.getWorker();
        }

        // finalize
        this.log = log;
        this.tradeConnector = tradeConnector;
        this.tradeConnectorProxy = tradeConnectorProxy;
        this.tradeConnectorWorker = worker;
    }

    /**
     * Order events produced by the connector are delivered to the algorithm. When the simulator is
     * off, this does nothing.
     */
    public void setAlgorithm(Algorithm algorithm) {
        if (tradeConnector != null)
            tradeConnector.setOrderEventHandler(algorithm);
    }

    @Override
    public void onNodeStatusEvent(NodeStatusEvent event) {
        // Node status goes straight to the connector on the calling thread, not through the queue.
        if (tradeConnector != null)
            tradeConnector.onNodeStatusEvent(event);
    }

    /**
     * Shutdown messages are accepted and ignored; the backtest has nothing here to stop.
     */
    @Override
    public void onShutdownRequest(ShutdownRequest req) {}

    @Override
    public void onShutdownResponse(ShutdownResponse res) {}

    // SMD
    @Override public void onBondUpdate(BondUpdate event) {
        // Instrument updates, this one and the nine below, are passed synchronously to the
        // connector. The connector therefore knows an instrument as soon as the update call
        // returns, before any later order request is queued.
        if (tradeConnector != null)
            tradeConnector.onBondUpdate(event);
    }

    @Override public void onCfdUpdate(CfdUpdate event) {
        if (tradeConnector != null)
            tradeConnector.onCfdUpdate(event);
    }

    @Override public void onCurrencyUpdate(CurrencyUpdate event) {
        if (tradeConnector != null)
            tradeConnector.onCurrencyUpdate(event);
    }

    @Override public void onCustomInstrumentUpdate(CustomInstrumentUpdate event) {
        if (tradeConnector != null)
            tradeConnector.onCustomInstrumentUpdate(event);
    }

    @Override public void onEquityUpdate(EquityUpdate event) {
        if (tradeConnector != null)
            tradeConnector.onEquityUpdate(event);
    }

    @Override public void onEtfUpdate(EtfUpdate event) {
        if (tradeConnector != null)
            tradeConnector.onEtfUpdate(event);
    }

    @Override public void onFutureUpdate(FutureUpdate event) {
        if (tradeConnector != null)
            tradeConnector.onFutureUpdate(event);
    }

    @Override public void onIndexUpdate(IndexUpdate event) {
        if (tradeConnector != null)
            tradeConnector.onIndexUpdate(event);
    }

    @Override public void onOptionUpdate(OptionUpdate event) {
        if (tradeConnector != null)
            tradeConnector.onOptionUpdate(event);
    }

    @Override public void onSyntheticUpdate(SyntheticUpdate event) {
        if (tradeConnector != null)
            tradeConnector.onSyntheticUpdate(event);
    }

    // ORDERS
    @Override public void onNewOrderRequest(OrderNewRequest request) {
        // The request is logged even when the simulator is off. It then goes to the proxy, and the
        // connector side of it runs only when work() drives the worker.
        log.log(LogLevel.INFO).appendLast(request);
        if (tradeConnectorProxy != null)
            tradeConnectorProxy.onNewOrderRequest(request);
    }

    @Override public void onCancelOrderRequest(OrderCancelRequest request) {
        // Same flow as new orders: log, then forward to the proxy if one exists.
        log.log(LogLevel.INFO).appendLast(request);
        if (tradeConnectorProxy != null)
            tradeConnectorProxy.onCancelOrderRequest(request);
    }

    @Override public void onReplaceOrderRequest(OrderReplaceRequest request) {
        log.log(LogLevel.INFO).appendLast(request);
        if (tradeConnectorProxy != null)
            tradeConnectorProxy.onReplaceOrderRequest(request);
    }

    @Override public void onOrderStatusRequest(OrderStatusRequest request) {
        // Status requests follow the same path. Any response arrives through the connector's order
        // event handler set by setAlgorithm, not through this class.
        log.log(LogLevel.INFO).appendLast(request);
        if (tradeConnectorProxy != null)
            tradeConnectorProxy.onOrderStatusRequest(request);
    }

    /**
     * Position requests, snapshots and resets are dropped without logging, unlike every other
     * message here.
     */
    @Override public void onPositionRequest(PositionRequest request) {
    }

    @Override public void onPositionSnapshot(PositionSnapshot response) {
    }

    /**
     * Declares ServiceOverloadException to match the interface, but the empty body never throws
     * it.
     */
    @Override
    public void onPositionReset(PositionResetRequest request) throws ServiceOverloadException {

    }

    @Override
    public void onOrderPendingNewEvent(OrderPendingNewEvent event) {
        // Order events arriving here, this one and the ones below, are only logged. They are not
        // forwarded to the algorithm, which receives connector events through setAlgorithm
        // instead.
        log.log(LogLevel.INFO).appendLast(event);
    }

    @Override public void onOrderNewEvent(OrderNewEvent event) {
        log.log(LogLevel.INFO).appendLast(event);
    }

    @Override public void onOrderRejectEvent(OrderRejectEvent event) {
        log.log(LogLevel.INFO).appendLast(event);
    }

    @Override public void onOrderPendingCancelEvent(OrderPendingCancelEvent event) {
        log.log(LogLevel.INFO).appendLast(event);
    }

    @Override public void onOrderCancelEvent(OrderCancelEvent event) {
        log.log(LogLevel.INFO).appendLast(event);
    }

    @Override public void onOrderCancelRejectEvent(OrderCancelRejectEvent event) {
        log.log(LogLevel.INFO).appendLast(event);
    }

    @Override public void onOrderPendingReplaceEvent(OrderPendingReplaceEvent event) {
        log.log(LogLevel.INFO).appendLast(event);
    }

    @Override public void onOrderReplaceEvent(OrderReplaceEvent event) {
        log.log(LogLevel.INFO).appendLast(event);
    }

    @Override public void onOrderReplaceRejectEvent(OrderReplaceRejectEvent event) {
        log.log(LogLevel.INFO).appendLast(event);
    }

    /**
     * Fills and their cancels and corrections are logged like any other event. No position or risk
     * state is kept from them.
     */
    @Override public void onOrderTradeReportEvent(OrderTradeReportEvent event) {
        log.log(LogLevel.INFO).appendLast(event);
    }

    @Override public void onOrderTradeCancelEvent(OrderTradeCancelEvent event) {
        log.log(LogLevel.INFO).appendLast(event);
    }

    @Override public void onOrderTradeCorrectEvent(OrderTradeCorrectEvent event) {
        log.log(LogLevel.INFO).appendLast(event);
    }

    @Override public void onOrderStatusEvent(OrderStatusEvent report) {
        log.log(LogLevel.INFO).appendLast(report);
    }

    @Override
    public void onOrderRestateEvent(OrderRestateEvent report) {
        log.log(LogLevel.INFO).appendLast(report);
    }

    @Override
    public void onBinaryMessage(BinaryMessage msg) {
        // Binary and session status messages are logged but have no other effect in the
        // simulation.
        log.log(LogLevel.INFO).appendLast(msg);
    }

    @Override
    public void onSessionStatusEvent(SessionStatusEvent ev) {
        log.log(LogLevel.INFO).appendLast(ev);
    }

    @Override public void onKillSwitchRequest(KillSwitchRequest req) {
        // Kill-switch, service-list, risk and service kill-switch messages below are logged only.
        // None of them stops or limits orders sent through the proxy.
        log.log(LogLevel.INFO).appendLast(req);
    }

    @Override public void onKillSwitchEvent(KillSwitchEvent req) {
        log.log(LogLevel.INFO).appendLast(req);
    }

    @Override public void onServiceListRequest(ServiceListRequest req) {
        log.log(LogLevel.INFO).appendLast(req);
    }

    @Override
    public void onRiskUpdateRequest(RiskUpdateRequest msg) {
        // Risk updates and snapshots change nothing, so risk limits are not applied in the
        // backtest.
        log.log(LogLevel.INFO).appendLast(msg);
    }

    @Override
    public void onRiskUpdateResponse(RiskUpdateResponse msg) {
        log.log(LogLevel.INFO).appendLast(msg);
    }

    @Override
    public void onRiskTableSnapshotResponse(RiskTableSnapshotResponse msg) {
        log.log(LogLevel.INFO).appendLast(msg);
    }

    @Override
    public void onRiskTableSnapshotRequest(RiskTableSnapshotRequest msg) { log.log(LogLevel.INFO).appendLast(msg); }

    @Override
    public void onServiceKillSwitchRequest(ServiceKillSwitchRequest msg) {
        log.log(LogLevel.INFO).appendLast(msg);
    }

    /**
     * Mass cancel, mass status and discard requests are logged only and never reach the proxy,
     * unlike the four single-order requests above.
     */
    @Override public void onMassCancelOrderRequest(OrderMassCancelRequest request) {
        log.log(LogLevel.INFO).appendLast(request);
    }

    @Override
    public void onMassOrderStatusRequest(OrderMassStatusRequest request) {
        log.log(LogLevel.INFO).appendLast(request);
    }

    @Override
    public void onDiscardOrderRequest(OrderDiscardRequest request) {
        log.log(LogLevel.INFO).appendLast(request);
    }

    /**
     * Runs on the caller's thread. It alternates two doWork calls per pass until a pass adds
     * nothing and returns the total. For example, passes of 2+1 and then 0+0 return 3.
     */
    public int work() {
        int workDone = 0;
        // With no simulator there is no worker, and 0 is returned at once.
        if (tradeConnectorWorker != null) {
            int last;
            do {
                last = workDone;
                workDone += tradeConnectorWorker.doWork();
                workDone += tradeConnectorWorker.doWork();
            } while (workDone != last);
        }

        return workDone;
    }
}
