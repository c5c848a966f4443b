/*
 * Test helpers around the engine. newEngine builds one with null services, an empty risk manager
 * factory, default validator, cache and engine settings, routing by destination and an empty
 * instrument snapshot. newOrder builds a BTCUSD buy limit order from CLIENT to SIM. RecordingBus
 * puts everything an engine sends, messages and node statuses alike, into one list that tests
 * read.
 */
package lansaren.ember.service.engine;

import com.epam.deltix.dfp.Decimal64Utils;
import lansaren.anvil.message.NodeStatusEvent;
import lansaren.anvil.service.NodeEventHandler;
import lansaren.anvil.util.Disposable;
import lansaren.anvil.util.clock.SystemEpochClock;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.anvil.util.counter.NoOpCounterFactory;
import lansaren.ember.bus.client.api.MessageSender;
import lansaren.ember.message.trade.MutableOrderNewRequest;
import lansaren.ember.message.trade.OrderType;
import lansaren.ember.message.trade.Side;
import lansaren.ember.service.EmptyInstrumentSnapshot;
import lansaren.ember.service.bus.MessageBusService;
import lansaren.ember.service.engine.router.OrderRouter;
import lansaren.ember.service.oms.cache.OrdersCacheSettings;
import lansaren.ember.service.oms.risk.EmptyRiskManagerFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** An engine without risk tables, and a message bus that records what the engine sends it. */
public final class EngineTestSupport {

    /**
     * Ids are alphanumeric-encoded into longs, the form the request's source and destination
     * setters take.
     */
    public static final long CLIENT = AlphanumericCodec.encode("CLIENT");
    public static final long SIM = AlphanumericCodec.encode("SIM");

    public static EmberEngine newEngine() {
        return new EmberEngine(null, null, null, new EmptyRiskManagerFactory(), null, NoOpCounterFactory.INSTANCE,
            SystemEpochClock.INSTANCE, EngineOrderRequestValidator.makeWithDefault(), OrdersCacheSettings.makeDefault(),
            EmberEngineSettings.makeWithDefault(), OrderRouter.BY_DESTINATION, EmptyInstrumentSnapshot.INSTANCE);
    }

    /**
     * Quantity and price are parsed from decimal text; for example, newOrder("O1", "2", "100.5")
     * is a buy of 2 at 100.5.
     */
    public static MutableOrderNewRequest newOrder(String orderId, String quantity, String price) {
        final MutableOrderNewRequest request = new MutableOrderNewRequest();
        request.setSourceId(CLIENT);
        request.setDestinationId(SIM);
        request.setOrderId(orderId);
        request.setSymbol("BTCUSD");
        request.setSide(Side.BUY);
        request.setOrderType(OrderType.LIMIT);
        request.setQuantity(Decimal64Utils.parse(quantity));
        request.setLimitPrice(Decimal64Utils.parse(price));
        // Stamped with the current system epoch clock time.
        request.setTimestamp(SystemEpochClock.INSTANCE.time());
        return request;
    }

    /** Records every message and node status the engine sends to the bus. */
    public static final class RecordingBus implements MessageBusService, NodeEventHandler, MessageSender, Disposable {
        /**
         * Copy-on-write lets a test thread read the list while the engine thread appends to it.
         */
        public final List<Object> messages = new CopyOnWriteArrayList<>();

        @Override
        public void send(Object message) {
            messages.add(message);
        }

        @Override
        public void onNodeStatusEvent(NodeStatusEvent event) {
            // Only the status is kept, so it sits in the same list as messages, in arrival order.
            messages.add(event.getNodeStatus());
        }

        /**
         * open and close do nothing; the recorder holds no resources.
         */
        @Override
        public void open() {
        }

        @Override
        public void close() {
        }
    }
}
