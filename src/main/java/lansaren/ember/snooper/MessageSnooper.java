package lansaren.ember.snooper;

import com.typesafe.config.Config;

import lansaren.anvil.util.ShutdownSignal;
import lansaren.ember.app.EmberConfig;
import lansaren.ember.bus.MessageBusFactory;
import lansaren.ember.bus.client.api.MessageBus;
import lansaren.ember.bus.client.api.MultiplexedSubscriber;
import lansaren.ember.bus.client.api.Subscription;

import java.util.concurrent.TimeUnit;

public class MessageSnooper {

    public static void main(String[] args) {
        Config config = EmberConfig.load();
        ShutdownSignal signal = new ShutdownSignal();

        // The bus is closed when the loop ends or throws.
        try (MessageBus bus = MessageBusFactory.create(config)) {
            Subscription subscription = bus.addSubscription();
            MultiplexedSubscriber subscriber = new MultiplexedSubscriber(System.out::println);
            int count;
            do {
                // Drains up to 128 messages per pass; only a pass that read nothing waits up to one
                // second for the shutdown signal.
                count = subscription.poll(subscriber, 128);
            } while (count > 0 ? !signal.isSignaled() : !signal.await(1, TimeUnit.SECONDS));
        }
    }

}
