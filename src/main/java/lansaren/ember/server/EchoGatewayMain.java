/*
 * Starts an Ember engine with an echo gateway that serves a configurable number of generated test
 * clients. Positional arguments set the client count, host, base port, an optional counter file
 * and optional CPU affinity, where "-" means none. main builds the engine, and createEchoServer
 * builds a gateway through the Lansaren echo factory and wraps it in a proxy fed by a ring buffer.
 * Both the engine and the proxy receive a node status event naming node 0 as leader in term 1.
 */
package lansaren.ember.server;

import lansaren.anvil.message.MutableNodeStatusEvent;
import lansaren.anvil.message.NodeStatus;
import lansaren.anvil.message.NodeStatusEvent;
import lansaren.anvil.util.clock.SystemEpochClock;
import lansaren.anvil.util.concurrent.buffer.SPSCRingBuffer;
import lansaren.anvil.util.concurrent.strategy.IdleStrategy;
import lansaren.anvil.util.concurrent.strategy.IdleStrategyFactory;
import lansaren.anvil.util.concurrent.strategy.NoOpIdleStrategy;
import lansaren.anvil.util.counter.CounterFactory;
import lansaren.anvil.util.counter.CounterManager;
import lansaren.anvil.util.counter.NoOpCounterFactory;
import lansaren.anvil.util.counter.ParentCounterFactory;
import lansaren.ember.server.affinity.SimpleDedicatedCoreThreadFactory;
import lansaren.ember.service.Ember;
import lansaren.ember.service.EmptyInstrumentSnapshot;
import lansaren.ember.service.engine.EmberEngine;
import lansaren.ember.service.engine.EmberEngineSettings;
import lansaren.ember.service.engine.EngineOrderRequestValidator;
import lansaren.ember.service.engine.router.OrderRouter;
import lansaren.ember.service.gateway.clientdb.api.GatewayClientInfo;
import lansaren.ember.service.gateway.clientdb.test.TestGatewayClientDatabaseFactory;
import lansaren.ember.service.gateway.echo.EchoGateway;
import lansaren.ember.service.gateway.echo.EchoGatewayProxy;
import lansaren.ember.service.gateway.echo.lansaren.LansarenEchoGatewayFactory;
import lansaren.ember.service.gateway.trade.TradeGatewayContext;
import lansaren.ember.service.oms.cache.OrdersCacheSettings;
import lansaren.ember.service.oms.risk.EmptyRiskManagerFactory;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.ThreadFactory;

public class EchoGatewayMain {

    /**
     * Passed as the client comp ID for every generated test client.
     */
    private static final String ECHO_CLIENT_COMP_ID = "TCLIENT";
    /**
     * Set as the sender comp ID on the echo gateway factory in createEchoServer.
     */
    private static final String GATEWAY_COMP_ID = "LANSAREN";

    public static void main(String[] args) {

        // Arguments by position: 0 client count (default 500), 1 host, 2 base port (default
        // 10002), 3 counter file, 4 affinity list. A non-numeric count or port throws
        // NumberFormatException before anything is built.
        int numberOfClients = args.length > 0 ? Integer.parseInt(args[0]) : 500;
        String host = args.length > 1 ? args[1] : "localhost";
        int basePort = args.length > 2 ? Integer.parseInt(args[2]) : 10002;

        String counterFile = args.length > 3 ? args[3] : "-";

        String affinitySettings = args.length > 4 ? args[4] : "-";

        final Path counterFilePath;
        final CounterFactory counterFactory;
        // "-" selects the no-op counter factory; any other value backs counters with the file at
        // its absolute path, with 256 passed to CounterManager.
        if (counterFile == null || counterFile.equals("-")) {
            counterFilePath = null;
            counterFactory = NoOpCounterFactory.INSTANCE;
        } else {
            counterFilePath = Paths.get(counterFile).toAbsolutePath();
            counterFactory = new CounterManager(counterFilePath, 256);
        }


        final ThreadFactory threadFactory;
        // With "-", threads come from plain Thread::new; otherwise the affinity string configures
        // SimpleDedicatedCoreThreadFactory, and that one factory is shared by the gateway and its
        // proxy.
        if (affinitySettings == null || affinitySettings.equals("-")) {
            threadFactory = Thread::new;
        } else {
            threadFactory = SimpleDedicatedCoreThreadFactory.create(affinitySettings);
        }

        System.out.println("Client count: " + numberOfClients);
        System.out.println("Host: " + host);
        System.out.println("Base port: " + basePort);
        // The highest port is reported as base + count - 1; with the defaults that is 10002 + 500
        // - 1 = 10501.
        System.out.println("Max port: " + (basePort + numberOfClients - 1));
        System.out.println("Counter file: " + counterFilePath);

        List<GatewayClientInfo> gatewayClients = TestGatewayClientDatabaseFactory.createClientSet("EG", null, basePort, ECHO_CLIENT_COMP_ID, numberOfClients);
        // Several engine collaborators are left null, risk and instrument data are empty, engine
        // counters are prefixed "Engine", and orders are routed by destination.
        EmberEngine engine = new EmberEngine(
                null,
                null,
                null,
                new EmptyRiskManagerFactory(),
                null,
                new ParentCounterFactory("Engine", counterFactory),
                SystemEpochClock.INSTANCE,
                EngineOrderRequestValidator.makeWithDefault(),
                OrdersCacheSettings.create(1024, 1024, 1024, 1),
                EmberEngineSettings.makeWithDefault(),
                OrderRouter.BY_DESTINATION,
                EmptyInstrumentSnapshot.INSTANCE
        );

        // The engine is given the proxy that createEchoServer returns rather than the raw gateway.
        EchoGateway echoGateway = createEchoServer(engine, host, gatewayClients, counterFactory, threadFactory);

        engine.addEchoGateway(echoGateway);

        // The engine is opened before it receives its leader node status event.
        engine.open();
        engine.onNodeStatusEvent(makeNodeStatusEvent());
    }


    /**
     * Builds the echo gateway and wraps it in an EchoGatewayProxy. The same Ember instance fills
     * three consecutive context slots, and counters are prefixed "EchoGateway" and "EchoProxy".
     * The proxy receives its own leader status event before it is returned.
     */
    protected static EchoGateway createEchoServer(Ember ember, String host,
                                                  List<GatewayClientInfo> gatewayClients,
                                                  CounterFactory counterFactory, ThreadFactory threadFactory) {

        TradeGatewayContext context = new TradeGatewayContext(
                "EG-SERVER",
                SystemEpochClock.INSTANCE,
                new ParentCounterFactory("EchoGateway", counterFactory),
                threadFactory,
                gatewayClients,
                ember,
                ember,
                ember,
                null,
                null
        );

        // Returns the same shared NoOpIdleStrategy instance on every create call for the
        // transport.
        IdleStrategyFactory idleStrategyFactory = new IdleStrategyFactory() {
            @Override
            public IdleStrategy create() {
                return NoOpIdleStrategy.INSTANCE;
            }
        };

        LansarenEchoGatewayFactory factory = new LansarenEchoGatewayFactory();
        factory.setSenderCompId(GATEWAY_COMP_ID);
        factory.setTransportIdleStrategy(idleStrategyFactory);
        factory.setHost(host);

        EchoGateway gateway = factory.create(context);

        // Queue handed to the proxy, sized 1024 * 1024 = 1048576.
        SPSCRingBuffer queue = new SPSCRingBuffer(1024 * 1024);

        EchoGateway proxy = new EchoGatewayProxy(
                gateway,
                queue,
                threadFactory,
                NoOpIdleStrategy.INSTANCE,
                new ParentCounterFactory("EchoProxy", counterFactory)
        );

        proxy.onNodeStatusEvent(makeNodeStatusEvent());
        return proxy;
    }

    /**
     * Creates a new mutable event on each call, so the engine and the proxy each hold their own
     * instance; it names node 0 as both leader and itself, in term 1.
     */
    protected static NodeStatusEvent makeNodeStatusEvent() {
        MutableNodeStatusEvent nodeState = new MutableNodeStatusEvent();
        {
            nodeState.setLeaderNodeId(0);
            nodeState.setNodeId(0);
            nodeState.setNodeStatus(NodeStatus.LEADER);
            nodeState.setTerm(1);
        }
        return nodeState;
    }
}
