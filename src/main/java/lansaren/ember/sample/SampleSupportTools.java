package lansaren.ember.sample;

import com.typesafe.config.Config;

import lansaren.ember.bus.MessageBusFactory;
import lansaren.ember.bus.client.api.Duplex;
import lansaren.ember.bus.client.api.MessageBus;
import lansaren.ember.bus.client.api.MultiplexedSubscriber;
import lansaren.ember.bus.client.api.Publication;
import lansaren.ember.message.common.ApiMessage;

import java.util.function.Consumer;

/**
 * Base of the sample tools that send requests to a running Ember through the message bus.
 */
public class SampleSupportTools {

    /** How long the responses are printed after the requests were sent. */
    private static final long RESPONSE_WAIT_MS = 2000;

    /**
     * Opens the message bus from config, lets the action send its requests and prints what the
     * server sends back during RESPONSE_WAIT_MS.
     */
    protected static void sendRequest(Consumer<Publication> action, Config config, Consumer<ApiMessage> responsePrinter) throws InterruptedException {
        try (MessageBus bus = MessageBusFactory.create(config);
             Duplex duplex = bus.addDuplex()) {
            final MultiplexedSubscriber subscriber = new MultiplexedSubscriber(responsePrinter);
            action.accept(duplex);
            final long deadline = System.currentTimeMillis() + RESPONSE_WAIT_MS;
            while (System.currentTimeMillis() < deadline) {
                if (duplex.poll(subscriber, 128) == 0)
                    Thread.sleep(10);
            }
        }
    }
}
