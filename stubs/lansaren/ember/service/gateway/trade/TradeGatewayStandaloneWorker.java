// Stand-in for the gateway framework: drives a trade gateway in its own process; events come from the message bus subscription.
package lansaren.ember.service.gateway.trade;

import lansaren.anvil.message.MutableNodeStatusEvent;
import lansaren.anvil.message.NodeStatus;
import lansaren.anvil.util.concurrent.AbstractWorker;
import lansaren.ember.bus.client.api.MultiplexedSubscriber;
import lansaren.ember.bus.client.api.Subscription;
import lansaren.ember.message.trade.OrderEvent;
import lansaren.ember.service.OrderEventDispatcher;

public class TradeGatewayStandaloneWorker extends AbstractWorker {

    private final TradeGateway gateway;
    private final Subscription subscription;
    private final MultiplexedSubscriber subscriber;

    public TradeGatewayStandaloneWorker(TradeGateway gateway, Subscription subscription) {
        this.gateway = gateway;
        this.subscription = subscription;
        OrderEventDispatcher<TradeGateway> dispatcher = new OrderEventDispatcher<>(gateway);
        this.subscriber = new MultiplexedSubscriber(message -> {
            if (message instanceof OrderEvent)
                dispatcher.dispatch((OrderEvent) message);
        });
    }

    /** A standalone gateway is not part of a cluster, so it serves its clients as a leader. */
    @Override
    public void onOpen() {
        gateway.open();
        MutableNodeStatusEvent leader = new MutableNodeStatusEvent();
        leader.setNodeStatus(NodeStatus.LEADER);
        gateway.onNodeStatusEvent(leader);
    }

    @Override
    public int doWork() {
        return subscription.poll(subscriber, 128) + gateway.doWork();
    }

    @Override
    public void onClose() {
        gateway.close();
    }
}
