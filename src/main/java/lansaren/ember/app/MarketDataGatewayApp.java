/*
 * Runs one market data gateway as its own process. The single argument names a block under
 * gateways.marketdata. doRun builds an embedded Aeron driver and client, a TimeBase connection,
 * the gateway's client list and an optional FIX agent, then opens the gateway and marks it leader.
 * The thread then waits for a shutdown signal, and the finally block closes everything on the way
 * out, whether the run ends normally or by an exception.
 */
package lansaren.ember.app;

import com.typesafe.config.Config;

import lansaren.anvil.message.MutableNodeStatusEvent;
import lansaren.anvil.message.NodeStatus;
import lansaren.anvil.util.CloseHelper;
import lansaren.anvil.util.ShutdownSignal;
import lansaren.anvil.util.counter.CounterFactory;
import lansaren.efix.agent.Agent;
import lansaren.efix.agent.AgentFactory;
import lansaren.ember.definition.AeronDef;
import lansaren.ember.service.gateway.clientdb.api.GatewayClientDatabase;
import lansaren.ember.service.gateway.clientdb.api.GatewayClientInfo;
import lansaren.ember.service.gateway.clientdb.api.GatewayType;
import lansaren.ember.service.gateway.marketdata.MarketDataGateway;
import lansaren.ember.util.ErrorThrottlerManager;
import lansaren.qsrv.hf.tickdb.pub.DXTickDB;

import io.aeron.Aeron;
import io.aeron.driver.MediaDriver;

import java.util.List;

@SuppressWarnings("WeakerAccess")
public class MarketDataGatewayApp extends ServiceApp {

    private String  gatewayName;


    public MarketDataGatewayApp(String[] args) {
        super(args, "market-data-gateway");
    }

    @Override
    protected void                          parseCmdArgs(String[] args) {
        // Anything other than exactly one argument prints usage and exits with status 1.
        if (args.length != 1) {
            System.out.println("Market Data Gateway Usage:");
            System.out.println("\t1. Market Data Gateway name in gateways.marketdata block of ember.conf");
            System.exit(1);
        }

        gatewayName = args[0];
    }

    @Override
    protected void                          doRun(Context context) {

        Config              config = context.getConfig();
        ThreadFactories     threadFactories = context.getThreadFactories();
        CounterFactory      counterFactory = context.getCounterFactory();

        // Declared outside the try and left null until created, so the finally block sees exactly
        // what was built before any failure.
        MediaDriver         driver = null;
        Aeron               aeron = null;
        DXTickDB            timebase = null;
        Agent               agent = null;
        MarketDataGateway   gateway = null;

        try {
            AeronDef aeronDef = AeronDef.create(config);

            driver = aeronDef.createEmbeddedDriver(threadFactories);
            aeron = aeronDef.createClient(threadFactories);
            timebase = EmberAppHelper.createAndOpenTimeBase(config, true, "Marker Data Gateway");

            GatewayClientDatabase db = EmberAppHelper.createGatewayClientDatabase(config);
            // Only clients registered for this gateway name as FIX market data clients are passed
            // to the gateway.
            List<GatewayClientInfo> clientInfos = db.get(GatewayType.FIX_MARKET_DATA, gatewayName);

            ErrorThrottlerManager errorThrottlerManager = new ErrorThrottlerManager();
            AgentFactory        agentFactory = EmberAppHelper.createFixAgentFactory(config, threadFactories);
            // Settings come from gateways.marketdata.<gatewayName>; if that block is absent,
            // getConfig throws and the finally block runs.
            Config              mdConfig = config.getConfig("gateways.marketdata").getConfig(gatewayName);

            gateway = EmberApp.createMarketDataGatewayStandalone(mdConfig, gatewayName, threadFactories, timebase,
                    counterFactory, clientInfos, agentFactory, null, errorThrottlerManager);

            gateway.open();

            // The agent exists only when a FIX agent factory was created, and it is opened after
            // the gateway.
            if (agentFactory != null) {
                agent = agentFactory.create();
                agent.open();
            }

            // The gateway is told straight away that it is LEADER, because this process runs it
            // alone.
            MutableNodeStatusEvent event = new MutableNodeStatusEvent();
            event.setNodeStatus(NodeStatus.LEADER);

            gateway.onNodeStatusEvent(event);

            new ShutdownSignal().await();

        } finally {
            // Closed in reverse order of creation, with the agent first and the embedded driver
            // last.
            CloseHelper.close(agent, gateway, timebase, aeron, driver);
        }
    }

    public static void                      main(String[] args) {
        new MarketDataGatewayApp(args).run();
    }
}
