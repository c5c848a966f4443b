// Stand-in for the message bus client library: sends requests to the server; send throws PublicationException when it cannot.
package lansaren.ember.bus.client.api;

import lansaren.anvil.util.Disposable;

public interface Publication extends MessageSender, Disposable {

    @Override
    default void open() {
    }
}
