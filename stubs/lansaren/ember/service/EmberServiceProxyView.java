// Stand-in for the order service framework: a caller's way into the engine; each call is encoded and offered to the engine proxy.
package lansaren.ember.service;

import lansaren.anvil.message.NodeStatusEvent;
import lansaren.anvil.message.ShutdownRequest;
import lansaren.anvil.message.ShutdownResponse;
import lansaren.ember.message.risk.*;
import lansaren.ember.message.service.ServiceKillSwitchRequest;
import lansaren.ember.message.service.ServiceListRequest;
import lansaren.ember.message.smd.*;
import lansaren.ember.message.trade.*;
import lansaren.ember.message.trade.oms.*;
import lansaren.anvil.service.proxy.ServiceOverloadException;
import lansaren.anvil.service.proxy.ServiceProxy;
import lansaren.anvil.util.buffer.ExpandableArrayBuffer;
import lansaren.anvil.util.codec.MonoEncoder;
import lansaren.anvil.util.counter.Counter;
import lansaren.ember.message.EmberEncoder;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

public class EmberServiceProxyView implements Ember {

    private static final long RETRY_NANOS = TimeUnit.SECONDS.toNanos(5);

    private final ServiceProxy proxy;
    private final Counter failed;
    private final Counter succeeded;
    private final OrderRequestTransformer transformer;
    private final ExpandableArrayBuffer buffer = new ExpandableArrayBuffer(1024);

    EmberServiceProxyView(ServiceProxy proxy, Counter failed, Counter succeeded, OrderRequestTransformer transformer) {
        this.proxy = proxy;
        this.failed = failed;
        this.succeeded = succeeded;
        this.transformer = transformer;
    }

    private synchronized boolean offer(Object message) {
        final MonoEncoder<Object> encoder = EmberEncoder.INSTANCE.getEncoder(message);
        final int length = encoder.encode(message, buffer, 0);
        final boolean result = proxy.offer(encoder.getMessageType(), buffer, 0, length);
        final Counter counter = result ? succeeded : failed;
        if (counter != null)
            counter.increment();
        return result;
    }

    /** A request that the engine cannot take now is refused at once. */
    private void request(Object message) {
        if (!offer(message))
            throw new ServiceOverloadException("Ember is overloaded: " + message.getClass().getSimpleName());
    }

    private void transformAndRequest(OrderRequest message) {
        final OrderRequest result = (transformer == null) ? message : transformer.transform(message);
        if (result != null)
            request(result);
    }

    /** Events and other messages are retried for a while before they are given up. */
    private void send(Object message) {
        final long deadline = System.nanoTime() + RETRY_NANOS;
        while (!offer(message)) {
            if (System.nanoTime() > deadline)
                throw new ServiceOverloadException("Ember is overloaded: " + message.getClass().getSimpleName());
            LockSupport.parkNanos(10_000);
        }
    }

    @Override
    public void onNewOrderRequest(OrderNewRequest message) {
        transformAndRequest(message);
    }

    @Override
    public void onCancelOrderRequest(OrderCancelRequest message) {
        transformAndRequest(message);
    }

    @Override
    public void onReplaceOrderRequest(OrderReplaceRequest message) {
        transformAndRequest(message);
    }

    @Override
    public void onOrderStatusRequest(OrderStatusRequest message) {
        request(message);
    }

    @Override
    public void onMassCancelOrderRequest(OrderMassCancelRequest message) {
        request(message);
    }

    @Override
    public void onMassOrderStatusRequest(OrderMassStatusRequest message) {
        request(message);
    }

    @Override
    public void onPositionSnapshot(PositionSnapshot message) {
        request(message);
    }

    @Override
    public void onPositionReset(PositionResetRequest message) {
        request(message);
    }

    @Override
    public void onOrderPendingNewEvent(OrderPendingNewEvent message) {
        send(message);
    }

    @Override
    public void onOrderNewEvent(OrderNewEvent message) {
        send(message);
    }

    @Override
    public void onOrderRejectEvent(OrderRejectEvent message) {
        send(message);
    }

    @Override
    public void onOrderPendingCancelEvent(OrderPendingCancelEvent message) {
        send(message);
    }

    @Override
    public void onOrderCancelEvent(OrderCancelEvent message) {
        send(message);
    }

    @Override
    public void onOrderCancelRejectEvent(OrderCancelRejectEvent message) {
        send(message);
    }

    @Override
    public void onOrderPendingReplaceEvent(OrderPendingReplaceEvent message) {
        send(message);
    }

    @Override
    public void onOrderReplaceEvent(OrderReplaceEvent message) {
        send(message);
    }

    @Override
    public void onOrderReplaceRejectEvent(OrderReplaceRejectEvent message) {
        send(message);
    }

    @Override
    public void onOrderTradeReportEvent(OrderTradeReportEvent message) {
        send(message);
    }

    @Override
    public void onOrderTradeCancelEvent(OrderTradeCancelEvent message) {
        send(message);
    }

    @Override
    public void onOrderTradeCorrectEvent(OrderTradeCorrectEvent message) {
        send(message);
    }

    @Override
    public void onOrderStatusEvent(OrderStatusEvent message) {
        send(message);
    }

    @Override
    public void onOrderRestateEvent(OrderRestateEvent message) {
        send(message);
    }

    @Override
    public void onBondUpdate(BondUpdate message) {
        send(message);
    }

    @Override
    public void onCfdUpdate(CfdUpdate message) {
        send(message);
    }

    @Override
    public void onCurrencyUpdate(CurrencyUpdate message) {
        send(message);
    }

    @Override
    public void onCustomInstrumentUpdate(CustomInstrumentUpdate message) {
        send(message);
    }

    @Override
    public void onEquityUpdate(EquityUpdate message) {
        send(message);
    }

    @Override
    public void onEtfUpdate(EtfUpdate message) {
        send(message);
    }

    @Override
    public void onFutureUpdate(FutureUpdate message) {
        send(message);
    }

    @Override
    public void onIndexUpdate(IndexUpdate message) {
        send(message);
    }

    @Override
    public void onOptionUpdate(OptionUpdate message) {
        send(message);
    }

    @Override
    public void onSyntheticUpdate(SyntheticUpdate message) {
        send(message);
    }

    @Override
    public void onDiscardOrderRequest(OrderDiscardRequest message) {
        send(message);
    }

    @Override
    public void onPositionRequest(PositionRequest message) {
        send(message);
    }

    @Override
    public void onKillSwitchRequest(KillSwitchRequest message) {
        send(message);
    }

    @Override
    public void onServiceListRequest(ServiceListRequest message) {
        send(message);
    }

    @Override
    public void onRiskUpdateRequest(RiskUpdateRequest message) {
        send(message);
    }

    @Override
    public void onRiskTableSnapshotRequest(RiskTableSnapshotRequest message) {
        send(message);
    }

    @Override
    public void onRiskTableSnapshotResponse(RiskTableSnapshotResponse message) {
        send(message);
    }

    @Override
    public void onRiskUpdateResponse(RiskUpdateResponse message) {
        send(message);
    }

    @Override
    public void onKillSwitchEvent(KillSwitchEvent message) {
        send(message);
    }

    @Override
    public void onServiceKillSwitchRequest(ServiceKillSwitchRequest message) {
        send(message);
    }

    @Override
    public void onBinaryMessage(BinaryMessage message) {
        send(message);
    }

    @Override
    public void onSessionStatusEvent(SessionStatusEvent message) {
        send(message);
    }

    @Override
    public void onShutdownRequest(ShutdownRequest message) {
        send(message);
    }

    @Override
    public void onShutdownResponse(ShutdownResponse message) {
        send(message);
    }

    @Override
    public void onNodeStatusEvent(NodeStatusEvent message) {
        send(message);
    }
}
