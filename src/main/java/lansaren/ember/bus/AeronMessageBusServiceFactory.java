/*
 * Holds the server-side settings for an Aeron message bus and turns them into a running service.
 * Configuration fills three nested beans through the setters: the idle strategy for the input
 * dispatcher, and one channel/stream pair each for publication and for subscription. create
 * combines these with the Aeron client, service proxy, Ember instance, counter factory and thread
 * factory taken from the context. MessageBusFactory reads the same settings to build the client
 * side, so both ends work from one set of pairs.
 */
package lansaren.ember.bus;

import lansaren.anvil.util.annotation.Required;
import lansaren.anvil.util.concurrent.strategy.IdleStrategyFactory;
import lansaren.ember.service.bus.MessageBusService;
import lansaren.ember.service.bus.MessageBusServiceContext;
import lansaren.ember.service.bus.MessageBusServiceFactory;
import lansaren.ember.service.bus.aeron.AeronMessageBusService;

import io.aeron.Aeron;

import java.util.Objects;

public class AeronMessageBusServiceFactory implements MessageBusServiceFactory {

    @Required
    private InputDispatcherDef      inputDispatcher;

    @Required
    private PublicationDef          publication;

    @Required
    private SubscriptionDef         subscription;

    public InputDispatcherDef getInputDispatcher() {
        return inputDispatcher;
    }

    public void setInputDispatcher(InputDispatcherDef inputDispatcher) {
        this.inputDispatcher = inputDispatcher;
    }

    public PublicationDef getPublication() {
        return publication;
    }

    public void setPublication(PublicationDef publication) {
        this.publication = publication;
    }

    public SubscriptionDef getSubscription() {
        return subscription;
    }

    public void setSubscription(SubscriptionDef subscription) {
        this.subscription = subscription;
    }

    /**
     * Wraps only the idle strategy factory, whose create() is called once for every service built
     * by create.
     */
    public static class InputDispatcherDef {

        @Required
        private IdleStrategyFactory idleStrategy;

        public IdleStrategyFactory getIdleStrategy() {
            return idleStrategy;
        }

        public void setIdleStrategy(IdleStrategyFactory idleStrategy) {
            this.idleStrategy = idleStrategy;
        }
    }

    /**
     * Channel and stream together name one Aeron stream; this class and PublicationDef hold the
     * same pair of fields but are separate types, so configuration keeps the two directions apart.
     */
    public static class SubscriptionDef {

        @Required
        protected String channel;

        @Required
        protected int    stream;

        public String getChannel() {
            return channel;
        }

        public void setChannel(String channel) {
            this.channel = channel;
        }

        public int getStream() {
            return stream;
        }

        public void setStream(int stream) {
            this.stream = stream;
        }
    }

    public static class PublicationDef {

        @Required
        protected String channel;

        @Required
        protected int    stream;

        public String getChannel() {
            return channel;
        }

        public void setChannel(String channel) {
            this.channel = channel;
        }

        public int getStream() {
            return stream;
        }

        public void setStream(int stream) {
            this.stream = stream;
        }
    }

    @Override
    public MessageBusService create(MessageBusServiceContext context) {
        Aeron aeron = context.getAeron();
        // Fails with a NullPointerException carrying this message when the context has no Aeron
        // client, before any thread or idle strategy is obtained.
        Objects.requireNonNull(aeron, "Aeron is not specified");
        // The nested definitions are not null-checked here, so all three must be set before create
        // is called; the dispatcher thread comes from the context's factory under the fixed name
        // message-bus-input-dispatcher.
        return new AeronMessageBusService(
                aeron,
                getPublication().getChannel(),
                getPublication().getStream(),
                getSubscription().getChannel(),
                getSubscription().getStream(),
                context.getServiceProxy(),
                context.getEmber(),
                context.getCounterFactory(),
                context.getThreadFactory().apply("message-bus-input-dispatcher"),
                getInputDispatcher().getIdleStrategy().create()
        );
    }
}
