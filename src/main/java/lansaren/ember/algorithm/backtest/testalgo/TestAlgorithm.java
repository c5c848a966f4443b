/*
 * Implements the algorithm callbacks so that each received event, request, reference-data update
 * or market message is written to the injected logger at info level, with no other effect. The
 * open and close lifecycle calls print a fixed line to standard output instead. No orders are
 * issued and no state is kept beyond the logger, so the order in which callbacks arrive does not
 * matter. Identity is constant: the id is 100 and the name is the string returned by getName.
 */
package lansaren.ember.algorithm.backtest.testalgo;

import lansaren.anvil.message.NodeStatusEvent;
import lansaren.anvil.message.ShutdownRequest;
import lansaren.ember.message.risk.KillSwitchEvent;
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
import lansaren.ember.service.algorithm.Algorithm;
import lansaren.gflog.Log;
import lansaren.qsrv.hf.pub.InstrumentMessage;

public class TestAlgorithm implements Algorithm {
    /**
     * Only field, set once at construction, and shared by every handler below.
     */
    private final Log           log;

    /**
     * A null log is accepted here but makes the first handler call throw NullPointerException,
     * since handlers dereference it without a check.
     */
    public TestAlgorithm(Log log) {
        this.log = log;
    }

    @Override
    public long         getId() {
        // Constant, so every instance reports the same id no matter which context created it.
        return (100);
    }

    @Override
    public String       getName() {
        return ("test-algo");
    }

    @Override
    public void         open() {
        // Goes to the process console rather than the logger, so lifecycle lines do not appear
        // among the logged messages.
        System.out.println ("test-algo: open");
    }

    @Override
    public void         close() {
        System.out.println ("test-algo: close");
    }

    @Override
    public void         onNodeStatusEvent(NodeStatusEvent event) {
        // Every handler follows this shape: it passes the received object to an info-level entry
        // and returns, without inspecting, copying or answering it.
        log.info ().appendLast (event);
    }

    /**
     * Takes no shutdown action itself; it only records that the request arrived.
     */
    public void         onShutdownRequest(ShutdownRequest request) {
        log.info ().appendLast (request);
    }

    public void         onSessionStatusEvent(SessionStatusEvent event) {
        log.info ().appendLast (event);
    }

    /**
     * Reference-data updates for each instrument kind are logged the same way and nothing is
     * cached, so a later update cannot be compared with an earlier one.
     */
    public void         onBondUpdate(BondUpdate update) {
        log.info ().appendLast (update);
    }

    public void         onCfdUpdate(CfdUpdate update) {
        log.info ().appendLast (update);
    }

    public void         onCurrencyUpdate(CurrencyUpdate update) {
        log.info ().appendLast (update);
    }

    public void         onCustomInstrumentUpdate(CustomInstrumentUpdate update) {
        log.info ().appendLast (update);
    }

    public void         onEquityUpdate(EquityUpdate update) {
        log.info ().appendLast (update);
    }

    public void         onEtfUpdate(EtfUpdate update) {
        log.info ().appendLast (update);
    }

    public void         onFutureUpdate(FutureUpdate update) {
        log.info ().appendLast (update);
    }

    public void         onIndexUpdate(IndexUpdate update) {
        log.info ().appendLast (update);
    }

    public void         onOptionUpdate(OptionUpdate update) {
        log.info ().appendLast (update);
    }

    public void         onSyntheticUpdate(SyntheticUpdate update) {
        log.info ().appendLast (update);
    }

    @Override
    public void         onMarketMessage(InstrumentMessage message) {
        // Called once per market message, so log volume grows with the data feed.
        log.info ().appendLast (message);
    }

    /**
     * Order requests are logged but not forwarded or answered, so this algorithm produces no order
     * events in reply to them.
     */
    public void         onNewOrderRequest(OrderNewRequest request) {
        log.info ().appendLast (request);
    }

    public void         onCancelOrderRequest(OrderCancelRequest request) {
        log.info ().appendLast (request);
    }

    public void         onReplaceOrderRequest(OrderReplaceRequest request) {
        log.info ().appendLast (request);
    }

    public void         onOrderStatusRequest(OrderStatusRequest request) {
        log.info ().appendLast (request);
    }

    /**
     * Order lifecycle events are logged as they arrive; order state is not tracked, so duplicate
     * or out-of-order events are simply logged twice or out of order.
     */
    public void         onOrderPendingNewEvent(OrderPendingNewEvent event) {
        log.info ().appendLast (event);
    }

    public void         onOrderNewEvent(OrderNewEvent event) {
        log.info ().appendLast (event);
    }

    public void         onOrderRejectEvent(OrderRejectEvent event) {
        log.info ().appendLast (event);
    }

    public void         onOrderPendingCancelEvent(OrderPendingCancelEvent event) {
        log.info ().appendLast (event);
    }

    public void         onOrderCancelEvent(OrderCancelEvent event) {
        log.info ().appendLast (event);
    }

    public void         onOrderCancelRejectEvent(OrderCancelRejectEvent event) {
        log.info ().appendLast (event);
    }

    public void         onOrderPendingReplaceEvent(OrderPendingReplaceEvent event) {
        log.info ().appendLast (event);
    }

    public void         onOrderReplaceEvent(OrderReplaceEvent event) {
        log.info ().appendLast (event);
    }

    public void         onOrderReplaceRejectEvent(OrderReplaceRejectEvent event) {
        log.info ().appendLast (event);
    }

    /**
     * Fills and their cancellations or corrections are logged only; no position or running
     * quantity is derived from them.
     */
    public void         onOrderTradeReportEvent(OrderTradeReportEvent event) {
        log.info ().appendLast (event);
    }

    public void         onOrderTradeCancelEvent(OrderTradeCancelEvent event) {
        log.info ().appendLast (event);
    }

    public void         onOrderTradeCorrectEvent(OrderTradeCorrectEvent event) {
        log.info ().appendLast (event);
    }

    public void         onOrderStatusEvent(OrderStatusEvent event) {
        log.info ().appendLast (event);
    }

    public void         onOrderRestateEvent(OrderRestateEvent event) {
        log.info ().appendLast (event);
    }

    /**
     * Raw binary payloads go through the same logging path and are not decoded here.
     */
    public void         onBinaryMessage(BinaryMessage msg) {
        log.info ().appendLast (msg);
    }

    /**
     * The kill switch is only recorded; the algorithm keeps running, though it sends no orders in
     * any case.
     */
    public void         onKillSwitchEvent(KillSwitchEvent msg) {
        log.info ().appendLast (msg);
    }
}
