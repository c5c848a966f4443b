// Stand-in for the server's algorithm framework: queues the engine's calls for the algorithm's thread.
package lansaren.ember.service.algorithm.impl;

import lansaren.anvil.message.NodeStatusEvent;
import lansaren.anvil.message.ShutdownRequest;
import lansaren.anvil.message.ShutdownResponse;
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
import lansaren.anvil.service.Service;
import lansaren.anvil.service.proxy.ServiceOverloadException;
import lansaren.anvil.util.buffer.ExpandableArrayBuffer;
import lansaren.anvil.util.codec.MonoEncoder;
import lansaren.anvil.util.concurrent.WorkerRunner;
import lansaren.anvil.util.concurrent.buffer.RingBuffer;
import lansaren.anvil.util.concurrent.strategy.IdleStrategy;
import lansaren.anvil.util.counter.Counter;
import lansaren.anvil.util.counter.CounterFactory;
import lansaren.ember.message.EmberEncoder;
import lansaren.ember.service.Ember;

import java.util.concurrent.ThreadFactory;

/**
 * Every call is encoded onto the queue, which the worker drains into the algorithm on the thread
 * that open() starts. Without open() the caller may run the worker itself.
 */
public class AlgorithmProxy implements Ember, Service {
    private final ExpandableArrayBuffer buffer = new ExpandableArrayBuffer(1024);
    private final long id;
    private final String name;
    private final RingBuffer queue;
    private final WorkerRunner runner;
    private final Counter queueFull;
    private final boolean isDMA;

    public AlgorithmProxy(long id, String name, RingBuffer queue, AlgorithmWorker worker, ThreadFactory threadFactory,
                          IdleStrategy idleStrategy, CounterFactory counterFactory, boolean isDMA, boolean isSystemAlgorithm) {
        this.id = id;
        this.name = name;
        this.queue = queue;
        this.runner = new WorkerRunner(threadFactory, worker, idleStrategy);
        this.queueFull = counterFactory.newCounter("QueueFull");
        this.isDMA = isDMA;
    }

    public long getId() {
        return id;
    }

    public boolean isDMA() {
        return isDMA;
    }

    @Override
    public void open() {
        runner.open();
    }

    @Override
    public void close() {
        runner.close();
    }

    private synchronized void offer(Object message) {
        MonoEncoder<Object> encoder = EmberEncoder.INSTANCE.getEncoder(message);
        int length = encoder.encode(message, buffer, 0);
        if (!queue.write(encoder.getMessageType(), buffer, 0, length)) {
            queueFull.increment();
            throw new ServiceOverloadException("Queue of algorithm " + name + " is full");
        }
    }

    @Override
    public void onBinaryMessage(BinaryMessage message) {
        offer(message);
    }

    @Override
    public void onBondUpdate(BondUpdate message) {
        offer(message);
    }

    @Override
    public void onCancelOrderRequest(OrderCancelRequest message) {
        offer(message);
    }

    @Override
    public void onCfdUpdate(CfdUpdate message) {
        offer(message);
    }

    @Override
    public void onCurrencyUpdate(CurrencyUpdate message) {
        offer(message);
    }

    @Override
    public void onCustomInstrumentUpdate(CustomInstrumentUpdate message) {
        offer(message);
    }

    @Override
    public void onDiscardOrderRequest(OrderDiscardRequest message) {
        offer(message);
    }

    @Override
    public void onEquityUpdate(EquityUpdate message) {
        offer(message);
    }

    @Override
    public void onEtfUpdate(EtfUpdate message) {
        offer(message);
    }

    @Override
    public void onFutureUpdate(FutureUpdate message) {
        offer(message);
    }

    @Override
    public void onIndexUpdate(IndexUpdate message) {
        offer(message);
    }

    @Override
    public void onKillSwitchEvent(KillSwitchEvent message) {
        offer(message);
    }

    @Override
    public void onKillSwitchRequest(KillSwitchRequest message) {
        offer(message);
    }

    @Override
    public void onMassCancelOrderRequest(OrderMassCancelRequest message) {
        offer(message);
    }

    @Override
    public void onMassOrderStatusRequest(OrderMassStatusRequest message) {
        offer(message);
    }

    @Override
    public void onNewOrderRequest(OrderNewRequest message) {
        offer(message);
    }

    @Override
    public void onNodeStatusEvent(NodeStatusEvent message) {
        offer(message);
    }

    @Override
    public void onOptionUpdate(OptionUpdate message) {
        offer(message);
    }

    @Override
    public void onOrderCancelEvent(OrderCancelEvent message) {
        offer(message);
    }

    @Override
    public void onOrderCancelRejectEvent(OrderCancelRejectEvent message) {
        offer(message);
    }

    @Override
    public void onOrderNewEvent(OrderNewEvent message) {
        offer(message);
    }

    @Override
    public void onOrderPendingCancelEvent(OrderPendingCancelEvent message) {
        offer(message);
    }

    @Override
    public void onOrderPendingNewEvent(OrderPendingNewEvent message) {
        offer(message);
    }

    @Override
    public void onOrderPendingReplaceEvent(OrderPendingReplaceEvent message) {
        offer(message);
    }

    @Override
    public void onOrderRejectEvent(OrderRejectEvent message) {
        offer(message);
    }

    @Override
    public void onOrderReplaceEvent(OrderReplaceEvent message) {
        offer(message);
    }

    @Override
    public void onOrderReplaceRejectEvent(OrderReplaceRejectEvent message) {
        offer(message);
    }

    @Override
    public void onOrderRestateEvent(OrderRestateEvent message) {
        offer(message);
    }

    @Override
    public void onOrderStatusEvent(OrderStatusEvent message) {
        offer(message);
    }

    @Override
    public void onOrderStatusRequest(OrderStatusRequest message) {
        offer(message);
    }

    @Override
    public void onOrderTradeCancelEvent(OrderTradeCancelEvent message) {
        offer(message);
    }

    @Override
    public void onOrderTradeCorrectEvent(OrderTradeCorrectEvent message) {
        offer(message);
    }

    @Override
    public void onOrderTradeReportEvent(OrderTradeReportEvent message) {
        offer(message);
    }

    @Override
    public void onPositionRequest(PositionRequest message) {
        offer(message);
    }

    @Override
    public void onPositionReset(PositionResetRequest message) {
        offer(message);
    }

    @Override
    public void onPositionSnapshot(PositionSnapshot message) {
        offer(message);
    }

    @Override
    public void onReplaceOrderRequest(OrderReplaceRequest message) {
        offer(message);
    }

    @Override
    public void onRiskTableSnapshotRequest(RiskTableSnapshotRequest message) {
        offer(message);
    }

    @Override
    public void onRiskTableSnapshotResponse(RiskTableSnapshotResponse message) {
        offer(message);
    }

    @Override
    public void onRiskUpdateRequest(RiskUpdateRequest message) {
        offer(message);
    }

    @Override
    public void onRiskUpdateResponse(RiskUpdateResponse message) {
        offer(message);
    }

    @Override
    public void onServiceKillSwitchRequest(ServiceKillSwitchRequest message) {
        offer(message);
    }

    @Override
    public void onServiceListRequest(ServiceListRequest message) {
        offer(message);
    }

    @Override
    public void onSessionStatusEvent(SessionStatusEvent message) {
        offer(message);
    }

    @Override
    public void onShutdownRequest(ShutdownRequest message) {
        offer(message);
    }

    @Override
    public void onShutdownResponse(ShutdownResponse message) {
        offer(message);
    }

    @Override
    public void onSyntheticUpdate(SyntheticUpdate message) {
        offer(message);
    }
}
