// Stand-in for the message bus client library: receives the messages the server publishes.
package lansaren.ember.bus.client.api;

import lansaren.anvil.util.Disposable;

public interface Subscription extends Disposable {

    /** Hands up to limit messages to the subscriber; returns their count. */
    int poll(MultiplexedSubscriber subscriber, int limit);

    @Override
    default void open() {
    }
}
