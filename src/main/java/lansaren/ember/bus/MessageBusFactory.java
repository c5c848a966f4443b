/*
 * Builds the client-side MessageBus from the Ember configuration and chooses the transport from
 * what the messageBus block contains. An Aeron bus connects as a client to a media driver that is
 * already running, and reads the same channel/stream settings the service uses, with the
 * directions crossed. Otherwise an ebit bus is opened on a configured host and port. A
 * configuration without a messageBus block is rejected before either path starts.
 */
package lansaren.ember.bus;

import com.typesafe.config.Config;

import lansaren.anvil.util.CloseHelper;
import lansaren.ember.app.ThreadFactories;
import lansaren.ember.bus.client.aeron.AeronMessageBus;
import lansaren.ember.bus.client.api.MessageBus;
import lansaren.ember.bus.client.ebit.EbitMessageBus;
import lansaren.ember.definition.AeronDef;
import lansaren.ember.util.ConfigUtil;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;

import io.aeron.Aeron;
import io.aeron.exceptions.DriverTimeoutException;

public final class MessageBusFactory {
    private static final Log LOG = LogFactory.getLog(MessageBusFactory.class);

    public static MessageBus create(Config config) {

        if (!config.hasPath("messageBus"))
            throw new IllegalArgumentException("Ember runs without Message Bus. No \"messageBus\" block found in ember config");

        // The presence of messageBus.settings.publication alone decides the transport; the ebit
        // branch needs both host and port, and the typesafe Config getters throw if either is
        // missing.
        if (config.hasPath("messageBus.settings.publication")) {
            // aeron: config
            return createAeronMessageBus(config);
        } else {
            // ebit: config
            String host = config.getString("messageBus.settings.host");
            int port = config.getInt("messageBus.settings.port");
            return new EbitMessageBus(host, port);
        }
    }

    private static MessageBus createAeronMessageBus(Config config) {
        if (!config.hasPath("messageBus") || !config.hasPath("aeron")) {
            throw new IllegalArgumentException("ember configuration must define message bus and aeron settings" +
                    " (make sure the config has messageBus and aeron blocks)");
        }

        // Declared outside the try so the catch blocks can see the client if it was created before
        // a later step failed.
        Aeron aeron = null;
        try {
            // connect as client: Make sure MediaDriver is running
            aeron = AeronDef.create(config).createClient(ThreadFactories.DEFAULT);

            AeronMessageBusServiceFactory messageBusSettings =
                    ConfigUtil.createBean(config, "messageBus.settings", AeronMessageBusServiceFactory.class);

            // the client publishes to the service's subscription and subscribes to the service's publication
            AeronMessageBusServiceFactory.SubscriptionDef subscriptionDef =
                    messageBusSettings.getSubscription();
            AeronMessageBusServiceFactory.PublicationDef publicationDef =
                    messageBusSettings.getPublication();

            // The %s placeholders are filled in the order of the with calls, so the channel logged
            // as publication is the one the service subscribes to.
            LOG.info("Connecting to message bus with publication channel %s:%s and subscription channel %s:%s")
                    .with(subscriptionDef.getChannel())
                    .with(subscriptionDef.getStream())
                    .with(publicationDef.getChannel())
                    .with(publicationDef.getStream());

            return new AeronMessageBus(aeron, subscriptionDef.getChannel(), subscriptionDef.getStream(),
                    publicationDef.getChannel(), publicationDef.getStream());
        } catch (DriverTimeoutException e) {
            // DriverTimeoutException is caught here, ahead of the general RuntimeException branch,
            // and is rethrown as a plain RuntimeException carrying only the original message, not
            // the exception as its cause.
            throw new RuntimeException("Can't connect to Ember message bus (Make sure ember is running): " + e.getMessage());
        } catch (RuntimeException e) {
            // Any other runtime failure closes the Aeron client before rethrowing, so a client
            // opened by createClient is not left running when bean creation or bus construction
            // fails.
            CloseHelper.close(aeron);
            throw e;
        }
    }
}
