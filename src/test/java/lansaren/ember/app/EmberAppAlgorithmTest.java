/*
 * Builds an EmberServer in process with journal, aeron and message bus set to null and one
 * algorithm, ALGO1, whose factory is RecordingFactory. It opens the server and hands a limit order
 * addressed to destination ALGO1 straight to the server's service. The algorithm puts each order
 * id it gets into the static RECEIVED queue, and the test polls that queue to confirm the order
 * was routed by the config key.
 */
package lansaren.ember.app;

import com.epam.deltix.dfp.Decimal64Utils;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.anvil.util.counter.NoOpCounterFactory;
import lansaren.ember.algorithm.backtest.testalgo.TestAlgorithm;
import lansaren.ember.message.trade.MutableOrderNewRequest;
import lansaren.ember.message.trade.OrderNewRequest;
import lansaren.ember.message.trade.OrderType;
import lansaren.ember.message.trade.Side;
import lansaren.ember.service.algorithm.Algorithm;
import lansaren.ember.service.algorithm.AlgorithmContext;
import lansaren.ember.service.algorithm.AlgorithmFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

class EmberAppAlgorithmTest {
    /**
     * Static because the factory is named by class in the config string, so the test cannot pass
     * it a queue of its own.
     */
    static final BlockingQueue<String> RECEIVED = new LinkedBlockingQueue<>();

    @TempDir
    Path work;

    /** The algorithm's own id is a fixed number; orders name the algorithm by its key under "algorithms". */
    @Test
    void orderReachesAlgorithmByItsConfigName() throws Exception {
        // ALGO1 inherits ${default}, which must be defined by the time EmberConfig.resolve runs;
        // only factory is overridden.
        Config config = EmberConfig.resolve(ConfigFactory.parseString(
            "journal = null\naeron = null\nmessageBus = null\n"
                + "algorithms { ALGO1: ${default} { factory = \"" + RecordingFactory.class.getName() + "\" } }")
            .withFallback(ConfigFactory.parseString("ember.home = \"" + work + "\", ember.work = \"" + work + "\"")));
        EmberServer server = EmberApp.create(config, EmberAppHelper.createThreadFactories(config), NoOpCounterFactory.INSTANCE,
            null, Optional.empty());
        server.open();
        try {
            MutableOrderNewRequest request = new MutableOrderNewRequest();
            request.setSourceId(AlphanumericCodec.encode("CLIENT"));
            request.setDestinationId(AlphanumericCodec.encode("ALGO1"));
            request.setOrderId("A1");
            request.setSymbol("BTCUSD");
            request.setSide(Side.BUY);
            request.setOrderType(OrderType.LIMIT);
            request.setQuantity(Decimal64Utils.parse("1"));
            request.setLimitPrice(Decimal64Utils.parse("100"));
            request.setTimestamp(System.currentTimeMillis());
            // Called on the test thread; the blocking poll below covers the case where the
            // algorithm gets the order on another thread.
            server.service.onNewOrderRequest(request);

            // poll returns null after 10 s, and assertNotNull turns that into a failure instead of
            // a hang.
            String orderId = RECEIVED.poll(10, TimeUnit.SECONDS);
            assertNotNull(orderId);
            assertEquals("A1", orderId);
        } finally {
            // Closing in finally shuts the server down even when an assertion fails.
            server.close();
        }
    }

    /**
     * Public, static and with a no-argument constructor, so it can be created from the class name
     * given in the config.
     */
    public static final class RecordingFactory implements AlgorithmFactory {
        @Override
        public Algorithm create(AlgorithmContext context) {
            return new TestAlgorithm(context.getLogger()) {
                @Override
                public void onNewOrderRequest(OrderNewRequest request) {
                    // Records only the order id, the one field the test checks.
                    RECEIVED.add(request.getOrderId().toString());
                }
            };
        }
    }
}
