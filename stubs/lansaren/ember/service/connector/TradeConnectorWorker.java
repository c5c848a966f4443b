// Stand-in for the order service framework: the connector's thread work: drains its queue into the connector.
package lansaren.ember.service.connector;

import lansaren.anvil.message.NodeStatusEvent;
import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.concurrent.AbstractWorker;
import lansaren.anvil.util.concurrent.buffer.MessageHandler;
import lansaren.anvil.util.concurrent.buffer.RingBuffer;
import lansaren.ember.message.EmberDecoder;
import lansaren.ember.message.smd.InstrumentUpdate;
import lansaren.ember.message.trade.OrderCancelRequest;
import lansaren.ember.message.trade.OrderNewRequest;
import lansaren.ember.message.trade.OrderReplaceRequest;
import lansaren.ember.message.trade.OrderStatusRequest;
import lansaren.ember.service.InstrumentUpdateHandler;

public final class TradeConnectorWorker extends AbstractWorker implements MessageHandler {

    private final RingBuffer queue;
    private final TradeConnector connector;
    private final EmberDecoder decoder = new EmberDecoder();

    TradeConnectorWorker(RingBuffer queue, TradeConnector connector) {
        this.queue = queue;
        this.connector = connector;
    }

    @Override
    public void onOpen() {
        connector.open();
    }

    @Override
    public int doWork() {
        return queue.read(this);
    }

    @Override
    public void onClose() {
        connector.close();
    }

    @Override
    public void onMessage(int messageType, Buffer buffer, int offset, int length) {
        final Object message = decoder.decode(messageType, buffer, offset);
        if (message instanceof OrderNewRequest)
            connector.onNewOrderRequest((OrderNewRequest) message);
        else if (message instanceof OrderCancelRequest)
            connector.onCancelOrderRequest((OrderCancelRequest) message);
        else if (message instanceof OrderReplaceRequest)
            connector.onReplaceOrderRequest((OrderReplaceRequest) message);
        else if (message instanceof OrderStatusRequest)
            connector.onOrderStatusRequest((OrderStatusRequest) message);
        else if (message instanceof NodeStatusEvent)
            connector.onNodeStatusEvent((NodeStatusEvent) message);
        else if (message instanceof InstrumentUpdate)
            InstrumentUpdateHandler.dispatch((InstrumentUpdate) message, connector);
    }
}
