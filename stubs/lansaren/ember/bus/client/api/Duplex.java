// Stand-in for the message bus client library: a publication and a subscription in one.
package lansaren.ember.bus.client.api;

public interface Duplex extends Publication, Subscription {

    @Override
    default void open() {
    }
}
