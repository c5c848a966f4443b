// Stand-in for the message bus client library: a client's connection to the server's message bus.
package lansaren.ember.bus.client.api;

import lansaren.anvil.util.Disposable;

public interface MessageBus extends Disposable {

    Publication addPublication();

    /** A publication whose sends wait up to timeoutMs while the bus is back-pressured or not yet connected. */
    Publication addPublication(long timeoutMs);

    Subscription addSubscription();

    Duplex addDuplex();

    @Override
    default void open() {
    }
}
