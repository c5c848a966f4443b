/*
 * Runs a single trade gateway as its own process, named by the one command-line argument. doRun
 * starts an embedded Aeron media driver and client and opens a message bus publication and
 * subscription. It builds the gateway runner from the gateway's block under gateways.trade and its
 * FIX order entry record in the gateway client database. An optional FIX agent starts after the
 * runner; the thread then blocks until shutdown, and everything is closed in reverse order of
 * creation.
 */
package lansaren.ember.app;

import com.typesafe.config.Config;

import lansaren.anvil.util.CloseHelper;
import lansaren.anvil.util.ShutdownSignal;
import lansaren.anvil.util.concurrent.WorkerRunner;
import lansaren.anvil.util.counter.CounterFactory;
import lansaren.efix.agent.Agent;
import lansaren.efix.agent.AgentFactory;
import lansaren.ember.bus.MessageBusFactory;
import lansaren.ember.bus.client.api.MessageBus;
import lansaren.ember.bus.client.api.Publication;
import lansaren.ember.bus.client.api.Subscription;
import lansaren.ember.definition.AeronDef;
import lansaren.ember.service.gateway.clientdb.api.GatewayClientDatabase;
import lansaren.ember.service.gateway.clientdb.api.GatewayType;

import io.aeron.Aeron;
import io.aeron.driver.MediaDriver;

public class TradeGatewayApp extends ServiceApp {

    protected String gatewayName;

    public TradeGatewayApp(String[] args) {
        super(args, "trade-gateway");
    }

    @Override
    protected void parseCmdArgs(String[] args) {
        // This runs before the context is created, so a wrong argument count exits with status 1
        // before any config or logging is loaded.
        if (args.length != 1) {
            System.out.println("Trade Gateway Usage:");
            System.out.println("\t1. Trade Gateway name in gateways.trade block of ember.conf");
            System.exit(1);
        }

        this.gatewayName = args[0];
    }

    @Override
    protected void doRun(Context context) {
        final Config config = context.getConfig();
        final ThreadFactories threadFactories = context.getThreadFactories();
        final CounterFactory counterFactory = context.getCounterFactory();

        // Each resource starts as null so the finally block can close whatever was opened before a
        // failure.
        MediaDriver driver = null;
        Aeron aeron = null;

        MessageBus messageBus = null;
        Publication publication = null;
        Subscription subscription = null;

        WorkerRunner runner = null;

        Agent agent = null;

        try {
            final AeronDef aeronDef = AeronDef.create(config);
            driver = aeronDef.createEmbeddedDriver(threadFactories);
            aeron = aeronDef.createClient(threadFactories);

            messageBus = MessageBusFactory.create(config);
            publication = messageBus.addPublication();
            subscription = messageBus.addSubscription();

            GatewayClientDatabase clientDatabase = EmberAppHelper.createGatewayClientDatabase(config);
            // Throws if the gateway name has no block under gateways.trade.
            Config gatewayConfig = config.getConfig("gateways.trade").getConfig(gatewayName);
            AgentFactory agentFactory = EmberAppHelper.createFixAgentFactory(config, threadFactories);

            runner = EmberApp.createTradeGatewayStandalone(gatewayConfig, gatewayName,
                threadFactories,
                publication, subscription, counterFactory,
                clientDatabase.get(GatewayType.FIX_ORDER_ENTRY, gatewayName),
                agentFactory, null);
            runner.open();

            // A null factory means no FIX agent is run.
            if (agentFactory != null) {
                agent = agentFactory.create();
                agent.open();
            }

            new ShutdownSignal().await();

        } finally {
            // Closes in reverse order of creation: the agent first and the media driver last.
            CloseHelper.close(agent, runner, subscription, publication, messageBus, aeron, driver);
        }
    }

    public static void main(String[] args) {
        new TradeGatewayApp(args).run();
    }
}
