/*
 * Builds, runs and shuts down an Ember trading server from a Typesafe Config. main holds a lock
 * file and a counter file for the whole process, launches the server, blocks until a shutdown
 * signal, then closes the server, halting with -1 if either phase threw. The create path first
 * builds shared resources: TimeBase, optional Aeron, currency metadata, instrument snapshot,
 * pricing, calendar and a bean injector. It then builds the EmberEngine and wraps it in a service
 * proxy chosen by config: clustered, journaled or queued. Connectors, algorithms, gateways, the
 * message bus and health checks are attached after that, most behind their own ring buffer and
 * thread, and they publish to the engine only through views of that proxy.
 */
package lansaren.ember.app;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigObject;

import lansaren.anvil.journal.image.JournalImage;
import lansaren.anvil.journal.snapshot.JournalSnapshotSelector;
import lansaren.anvil.service.NoOpShutdownResponseHandler;
import lansaren.anvil.service.Service;
import lansaren.anvil.service.proxy.ServiceProxy;
import lansaren.anvil.service.proxy.journaled.JournaledServiceProxy;
import lansaren.anvil.service.proxy.queued.QueuedServiceProxy;
import lansaren.anvil.util.CloseHelper;
import lansaren.anvil.util.LoggingExceptionHandler;
import lansaren.anvil.util.ShutdownSignal;
import lansaren.anvil.util.clock.CachedEpochClock;
import lansaren.anvil.util.clock.EpochClock;
import lansaren.anvil.util.clock.SystemEpochClock;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.anvil.util.concurrent.WorkerRunner;
import lansaren.anvil.util.concurrent.buffer.MPSCRingBuffer;
import lansaren.anvil.util.concurrent.buffer.RingBuffer;
import lansaren.anvil.util.concurrent.buffer.SPSCRingBuffer;
import lansaren.anvil.util.concurrent.strategy.IdleStrategy;
import lansaren.anvil.util.counter.Counter;
import lansaren.anvil.util.counter.CounterFactory;
import lansaren.anvil.util.counter.CounterManager;
import lansaren.anvil.util.counter.ParentCounterFactory;
import lansaren.anvil.util.delay.Delay;
import lansaren.anvil.util.delay.LinearDelay;
import lansaren.anvil.util.io.LockFile;
import lansaren.calendar.providers.TradingCalendarProvider;
import lansaren.calendar.providers.timebase.TimebaseTradingCalendarProvider;
import lansaren.cluster.Cluster;
import lansaren.cluster.coordinator.intf.CoordinatorClient;
import lansaren.currency.api.CurrencyMetadataProvider;
import lansaren.efix.agent.Agent;
import lansaren.efix.agent.AgentEndpointControl;
import lansaren.efix.agent.AgentFactory;
import lansaren.efix.agent.AgentGatewayControl;
import lansaren.ember.app.fee.FeeComputingEmberProxy;
import lansaren.ember.app.fee.FeeConvertingEmberProxy;
import lansaren.ember.bus.client.api.Publication;
import lansaren.ember.bus.client.api.Subscription;
import lansaren.ember.definition.AeronDef;
import lansaren.ember.definition.ClusterDef;
import lansaren.ember.definition.CustomServiceDef;
import lansaren.ember.definition.DropCopyDef;
import lansaren.ember.definition.GatewayAuthenticationDef;
import lansaren.ember.definition.IdleStrategyDef;
import lansaren.ember.definition.InstrumentServiceDef;
import lansaren.ember.definition.MarketDataGatewayDef;
import lansaren.ember.definition.MessageBusServiceDef;
import lansaren.ember.definition.NetworkHealthcheckDef;
import lansaren.ember.definition.TradeConnectorDef;
import lansaren.ember.definition.TradeGatewayDef;
import lansaren.ember.message.trade.OrderEvent;
import lansaren.ember.service.BeanInjectionService;
import lansaren.ember.service.Ember;
import lansaren.ember.service.EmberInvoker;
import lansaren.ember.service.EmberService;
import lansaren.ember.service.EmberServiceProxy;
import lansaren.ember.service.EmberServiceProxyView;
import lansaren.ember.service.EmptyInstrumentSnapshot;
import lansaren.ember.service.InstrumentSnapshot;
import lansaren.ember.service.OrderRequestTransformer;
import lansaren.ember.service.algorithm.Algorithm;
import lansaren.ember.service.algorithm.AlgorithmContext;
import lansaren.ember.service.algorithm.AlgorithmFactory;
import lansaren.ember.service.algorithm.DMA;
import lansaren.ember.service.algorithm.MarketSupplier;
import lansaren.ember.service.algorithm.impl.AlgorithmContextImpl;
import lansaren.ember.service.algorithm.impl.AlgorithmProxy;
import lansaren.ember.service.algorithm.impl.AlgorithmWorker;
import lansaren.ember.service.bus.MessageBusProxy;
import lansaren.ember.service.bus.MessageBusService;
import lansaren.ember.service.bus.MessageBusServiceContext;
import lansaren.ember.service.bus.ebit.EbitMessageBusService;
import lansaren.ember.service.connector.TradeConnector;
import lansaren.ember.service.connector.TradeConnectorContext;
import lansaren.ember.service.connector.TradeConnectorProxy;
import lansaren.ember.service.dropcopy.DropCopy;
import lansaren.ember.service.dropcopy.DropCopyContext;
import lansaren.ember.service.dropcopy.DropCopyProxy;
import lansaren.ember.service.engine.EmberEngine;
import lansaren.ember.service.engine.EmberEngineSettings;
import lansaren.ember.service.engine.EngineInstrumentInfo;
import lansaren.ember.service.engine.ExtendedInstrumentInfoFactory;
import lansaren.ember.service.engine.ServiceRegistrator;
import lansaren.ember.service.engine.router.OrderRouter;
import lansaren.ember.service.fees.ExchangeFeesProvider;
import lansaren.ember.service.fees.FeeSchedule;
import lansaren.ember.service.fees.FeeScheduleLookup;
import lansaren.ember.service.gateway.authentication.GatewayAuthentication;
import lansaren.ember.service.gateway.authentication.GatewayAuthenticator;
import lansaren.ember.service.gateway.authentication.GatewayAuthenticatorContext;
import lansaren.ember.service.gateway.authentication.GatewayAuthenticatorFactory;
import lansaren.ember.service.gateway.clientdb.api.GatewayClientDatabase;
import lansaren.ember.service.gateway.clientdb.api.GatewayClientInfo;
import lansaren.ember.service.gateway.clientdb.api.GatewayType;
import lansaren.ember.service.gateway.marketdata.MarketDataGateway;
import lansaren.ember.service.gateway.marketdata.MarketDataGatewayContext;
import lansaren.ember.service.gateway.marketdata.MarketDataGatewayProxy;
import lansaren.ember.service.gateway.marketdata.TimeBaseMessagePollerFactory;
import lansaren.ember.service.gateway.trade.TradeGateway;
import lansaren.ember.service.gateway.trade.TradeGatewayContext;
import lansaren.ember.service.gateway.trade.TradeGatewayProxy;
import lansaren.ember.service.gateway.trade.TradeGatewayStandaloneWorker;
import lansaren.ember.service.oms.cache.OrdersCacheSettings;
import lansaren.ember.service.price.api.PricingService;
import lansaren.ember.service.proxy.ClusteredEmber;
import lansaren.ember.service.proxy.ClusteredServiceProxy;
import lansaren.ember.service.smd.InstrumentService;
import lansaren.ember.service.smd.TimebaseInstrumentConsumer;
import lansaren.ember.service.timebase.TimebaseConnectionWatchdog;
import lansaren.ember.service.timebase.TimebaseConnectionWatchdog.TimebaseDisconnectAction;
import lansaren.ember.service.valid.OrderRequestValidator;
import lansaren.ember.util.CharSeqCounter;
import lansaren.ember.util.ConfigUtil;
import lansaren.ember.util.ErrorThrottlerManager;
import lansaren.ember.util.SimpleBeanInjectionService;
import lansaren.gflog.Log;
import lansaren.gflog.LogConfigurator;
import lansaren.gflog.LogFactory;
import lansaren.qsrv.hf.pub.TypeLoader;
import lansaren.qsrv.hf.spi.conn.Disconnectable;
import lansaren.qsrv.hf.tickdb.pub.DXTickDB;
import lansaren.qsrv.hf.tickdb.pub.TickDB;
import lansaren.qsrv.hf.tickdb.pub.WritableTickDB;
import lansaren.securitymaster.InstrumentMetadataProvider;

import io.aeron.Aeron;
import io.aeron.driver.MediaDriver;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Stateless holder of static factory methods plus the process entry point; the only static state
 * is the logger kept in LogKeeper.
 */
public class EmberApp {

    /**
     * The lock file and counter manager are opened in try-with-resources, so a normal exit closes
     * both after the server has been shut down or startup has failed.
     */
    public static void main(String[] args) {
        try (LockFile ignored = new LockFile(EmberAppInfo.LOCK_FILE);
             CounterManager counters = new CounterManager(EmberAppInfo.COUNTER_FILE, 8192);
        ) {
            // error records whether startup or shutdown threw; it decides both whether the
            // shutdown wait happens and whether the JVM is halted at the end.
            boolean error = false;
            EmberServer server = null;
            try {
                // launchEmberServer closes a server that fails to open before rethrowing, so a
                // throw here leaves no opened server to close and server stays null.
                server = launchEmberServer(counters);
            } catch (Throwable t) {
                // A startup failure is logged as fatal and the shutdown wait is skipped, so the
                // process exits as soon as the failure has been reported.
                LogKeeper.LOG.fatal("Startup failed. Error: %s").with(t);
                error = true;
            }
            if (!error) {
                // Only reached after a successful launch; the main thread blocks here while the
                // server runs on its own threads, until the shutdown signal fires.
                ShutdownSignal shutdownSignal = new ShutdownSignal();
                shutdownSignal.await();

                try {
                    // server cannot be null here because error is still false, which means
                    // launchEmberServer returned normally.
                    shutdownEmberServer(server);
                } catch (Throwable t2) {
                    LogKeeper.LOG.fatal("Shutdown failed. Error: %s").with(t2);
                    error = true;
                }
            }

            // Logging is torn down on both the success and the failure path; it happens before
            // halt because Runtime.halt runs no shutdown hooks.
            LogConfigurator.unconfigure();
            if (error) {
                // halt ends the JVM at once with status -1, inside the try block, so on this path
                // the lock file and counter manager are not closed by try-with-resources.
                Runtime.getRuntime().halt(-1);
            }
        }
    }

    /**
     * Config is loaded first because thread factories and logging are both built from it, and
     * logging must be configured before the banner and any component log. Exceptions thrown while
     * building the server propagate unchanged; the outer create overload has already closed its
     * TimeBase in that case.
     */
    protected static EmberServer launchEmberServer(CounterFactory counters) {
        Config config = EmberConfig.load();
        ThreadFactories threadFactories = EmberAppHelper.createThreadFactories(config);
        EmberAppHelper.configureLogging("ember", threadFactories, counters);

        EmberBanner.print(LogKeeper.LOG);

        EmberServer server = create(config, threadFactories, counters);
        try {
            // If open throws partway, close releases whatever was already started, and the
            // original exception is rethrown so main logs it and halts.
            server.open();
            return server;
        } catch (Exception e) {
            server.close();
            throw e;
        }
    }

    /**
     * Closing the server is the whole shutdown; the completion message is logged only if close
     * returned without throwing.
     */
    private static void shutdownEmberServer(EmberServer server) {
        server.close();
        LogKeeper.LOG.info("Shutdown complete.");
    }

    /**
     * Opens a TimeBase connection and hands it to the full overload with no extra service
     * registrator. If wiring throws, the connection is closed before rethrowing so it does not
     * leak. On success the TimeBase is passed into the returned EmberServer together with the
     * other resources.
     */
    public static EmberServer create(Config config, ThreadFactories threadFactories, CounterFactory counterFactory) {
        DXTickDB timebase = EmberAppHelper.createAndOpenTimeBase(config, false, "Ember");
        try {
            return create(config, threadFactories, counterFactory, timebase, Optional.empty());
        } catch (Throwable t) {
            CloseHelper.close(timebase);
            throw t;
        }
    }

    /**
     * Service names are checked before any driver, client or service is created, so a naming error
     * fails fast without anything to clean up.
     */
    public static EmberServer create(Config config, ThreadFactories threadFactories, CounterFactory counterFactory, DXTickDB timebase, Optional<ServiceRegistrator> registrator) {
        ServiceNameCheck.verify(config);

        // Aeron is optional: without an Aeron definition both driver and client stay null and are
        // passed on as null to the message bus, the cluster and the server.
        MediaDriver aeronDriver = null;
        Aeron aeronClient = null;
        AeronDef aeronDef = AeronDef.createOptional(config);
        if (aeronDef != null) {
            aeronDriver = aeronDef.createEmbeddedDriver(threadFactories);
            aeronClient = aeronDef.createClient(threadFactories);
        }
        // Order matters: the currency provider feeds the instrument snapshot, and the snapshot
        // feeds the pricing service.
        CurrencyMetadataProvider currencyMetadataProvider = EmberAppHelper.createCurrencyMetadataProvider(config, timebase);
        InstrumentSnapshot instrumentSnapshot = EmberAppHelper.createInstrumentSnapshot(config, timebase, currencyMetadataProvider);
        PricingService pricingService = EmberAppHelper.createPricingService(config, timebase, instrumentSnapshot, threadFactories);
        TimebaseTradingCalendarProvider calendarProvider = EmberAppHelper.getTimebaseTradingCalendarProvider(config, timebase);

        // The injector maps each shared object to the type it is registered under. Custom
        // services, the risk manager factory and the engine transformer resolve their dependencies
        // through it.
        BeanInjectionService injector = createInjector(config, threadFactories, counterFactory, timebase, pricingService, instrumentSnapshot, currencyMetadataProvider, calendarProvider);

        // Custom services are built before the engine exists, so they can only draw on beans
        // already held by the injector; they are attached to the engine near the end.
        List<Service> customServices = createCustomServices(config, injector);

        // Only the engine's own counters sit under the Ember parent; the proxies and components
        // below receive the root factory and add their own parent names.
        CounterFactory emberCounterFactory = new ParentCounterFactory("Ember", counterFactory);
        EmberEngine engine = createEmberEngine(config, injector, instrumentSnapshot, timebase, pricingService, calendarProvider, emberCounterFactory);

        // Every component created after this line talks to the engine through this proxy or a view
        // of it, never through the engine directly.
        EmberServiceProxy service = createEmberServiceProxy(config, threadFactories, engine, counterFactory, aeronClient, injector);

        GatewayClientDatabase clientDatabase = EmberAppHelper.createGatewayClientDatabase(config);
        // Callback handed to each embedded trade gateway so it can map its client SenderCompIDs to
        // itself inside the engine.
        BiConsumer<String, TradeGateway> tradeGatewayClientRegister = createTradeGatewayRegister(engine);

        InstrumentMetadataProvider securityMaster = EmberAppHelper.createInstrumentMetadataProvider(config, threadFactories);
        // A single throttler manager is shared by all algorithms and all market-data gateways.
        ErrorThrottlerManager errorThrottlerManager = new ErrorThrottlerManager();
        // The FIX agent factory may be null; it is also passed as the agent endpoint and gateway
        // control to connectors and gateways, and the agent itself is created only after all of
        // them are registered.
        AgentFactory fixAgentFactory = EmberAppHelper.createFixAgentFactory(config, threadFactories);
        ExchangeFeesProvider exchangeFeesProvider = EmberAppHelper.createFeeScheduleProvider(config, timebase, threadFactories);

        // The watchdog is attached only when a disconnect action is configured and the TimeBase
        // can report disconnects.
        createTimebaseConnectionWatchdog(config, timebase, service)
            .ifPresent(engine::addService);

        createInstrumentService(config, service, instrumentSnapshot, timebase, currencyMetadataProvider, threadFactories)
            .ifPresent(engine::addInstrumentService);

        // Every key under connectors becomes one trade connector. getConfig throws if that section
        // is absent, so it is required even when empty.
        createTradeConnectors(config, threadFactories, service, timebase, instrumentSnapshot, securityMaster, currencyMetadataProvider, pricingService, counterFactory, exchangeFeesProvider, fixAgentFactory)
            .forEach(engine::addTradeConnector);

        // Every key under algorithms becomes one algorithm proxy; this section is also required,
        // and any algorithm that fails to build aborts the whole startup.
        createAlgorithms(config, instrumentSnapshot, securityMaster, currencyMetadataProvider, pricingService, calendarProvider, service,
                timebase, threadFactories, counterFactory, clientDatabase, exchangeFeesProvider, errorThrottlerManager)
            .forEach(engine::addAlgorithm);

        // Null unless gateway authentication is configured and gateways exist; the factory is
        // passed to the gateways as their GatewayAuthentication, so they may receive null.
        GatewayAuthenticatorFactory gatewayAuthenticatorFactory = createGatewayAuthenticatorFactory(config);

        // Trade gateways without client sessions in the client database are skipped; the rest
        // register their SenderCompIDs with the engine while they are being built.
        createTradeGateways(config, threadFactories, service, instrumentSnapshot, counterFactory, clientDatabase, fixAgentFactory, gatewayAuthenticatorFactory, tradeGatewayClientRegister)
            .forEach(engine::addTradeGateway);

        createMarketDataGateways(config, threadFactories, service, instrumentSnapshot, timebase, counterFactory, clientDatabase,
                fixAgentFactory, gatewayAuthenticatorFactory, errorThrottlerManager)
            .forEach(engine::addMarketDataGateway);

        // Custom services built earlier are attached only now, after the engine's built-in
        // components.
        customServices.forEach(engine::addCustomService);

        createMessageBus(config, threadFactories, service, counterFactory, aeronClient)
            .ifPresent(engine::addMessageBusService);

        createNetworkHealthcheck(config, threadFactories, counterFactory)
            .ifPresent(engine::addService);

        // An external registrator, when given, sees the engine after every configured component
        // has been added.
        registrator.ifPresent(engine::register);

        // The FIX agent is created last so that every connector and gateway that registered with
        // its factory is already known to it.
        Agent fixAgent = null;
        if (fixAgentFactory != null) {
            fixAgent = fixAgentFactory.create();
        }

        // The authenticator gets its own context, with thread, counters and idle strategy, and
        // exists only when the factory does.
        GatewayAuthenticator gatewayAuthenticator = null;
        if (gatewayAuthenticatorFactory != null) {
            GatewayAuthenticatorContext gatewayAuthenticatorContext = createGatewayAuthenticatorContext(config, counterFactory, threadFactories);
            gatewayAuthenticator = gatewayAuthenticatorFactory.create(gatewayAuthenticatorContext);
        }

        // Standalone mode is the absence of a cluster section; the same test selects the clustered
        // engine proxy in createEmberEngineProxy.
        boolean standalone = !config.hasPath("cluster");
        // Read in milliseconds; the same key is read again when the service proxy is built.
        long shutdownTimeout = ConfigUtil.getDuration(config, "shutdownTimeout", TimeUnit.MILLISECONDS);

        return new EmberServer(standalone, service, timebase, aeronDriver, aeronClient, fixAgent, gatewayAuthenticator, securityMaster, exchangeFeesProvider, shutdownTimeout);
    }

    /**
     * Builds the bean registry that configurable components use to look up shared objects by type.
     * Each object is keyed by the interface or class consumers ask for: the calendar under
     * TradingCalendarProvider rather than its concrete class, and the TimeBase under three
     * tick-database types. The injector also registers itself, so an injected bean can ask for the
     * injector to create further beans.
     */
    private static SimpleBeanInjectionService createInjector(
            Config config,
            ThreadFactories threadFactories,
            CounterFactory counterFactory,
            DXTickDB timebase,
            PricingService pricingService,
            InstrumentSnapshot instrumentSnapshot,
            CurrencyMetadataProvider currencyMetadataProvider,
            TimebaseTradingCalendarProvider calendarProvider
    ) {
        SimpleBeanInjectionService result = new SimpleBeanInjectionService();
        result.put(config, Config.class);
        result.put(threadFactories, ThreadFactories.class);
        result.put(counterFactory, CounterFactory.class);
        result.put(pricingService, PricingService.class);
        result.put(calendarProvider, TradingCalendarProvider.class);
        result.putAll(timebase, DXTickDB.class, WritableTickDB.class, TickDB.class);
        result.put(instrumentSnapshot, InstrumentSnapshot.class);
        result.put(currencyMetadataProvider, CurrencyMetadataProvider.class);
        result.put(result, BeanInjectionService.class);

        return result;
    }

    /**
     * customServices is read as a list of objects, so the key must exist; an empty list gives no
     * services. Each entry is bound to a CustomServiceDef, which creates its service through the
     * injector, and the list keeps config order.
     */
    private static List<Service> createCustomServices(Config config, BeanInjectionService injector) {
        List<Service> services = new ArrayList<>();
        List<? extends ConfigObject> customServicesConfig = config.getObjectList("customServices");
        for (ConfigObject customServiceConfig : customServicesConfig) {
            CustomServiceDef definition = ConfigUtil.createBean(customServiceConfig.toConfig(), CustomServiceDef.class);
            services.add(definition.create(injector));
        }
        return services;
    }

    /**
     * The message bus is optional; without a messageBus section nothing is created and the engine
     * runs without one.
     */
    private static Optional<MessageBusService> createMessageBus(Config config, ThreadFactories threadFactories, EmberServiceProxy service, CounterFactory counterFactory, Aeron aeron) {
        if (!config.hasPath("messageBus")) {
            return Optional.empty();
        }

        // The parameter is replaced so that the bus, its context and its proxy all register
        // counters under the MessageBus parent.
        counterFactory = new ParentCounterFactory("MessageBus", counterFactory);

        // The context carries the service, its raw proxy, Aeron (possibly null), thread factories
        // and the parented counters; the definition picks the implementation.
        MessageBusServiceContext messageBusContext = new MessageBusServiceContext(service);
        messageBusContext.setAeron(aeron);
        messageBusContext.setThreadFactory(threadFactories);
        messageBusContext.setCounterFactory(counterFactory);
        messageBusContext.setServiceProxy(service.proxy());

        MessageBusServiceDef definition = ConfigUtil.createBean(config, "messageBus", MessageBusServiceDef.class);
        MessageBusService messageBusService = definition.create(messageBusContext);

        // Only the Ebit implementation is wrapped: calls to it are queued on an SPSC ring buffer
        // and run on a dedicated message-bus thread using the definition's idle strategy. Any
        // other implementation is returned unwrapped.
        if (messageBusService instanceof EbitMessageBusService) {
            RingBuffer queue = new SPSCRingBuffer(definition.getQueueCapacity());
            ThreadFactory threadFactory = threadFactories.create("message-bus");
            IdleStrategy idleStrategy = definition.getIdleStrategy().create();
            messageBusService = new MessageBusProxy(messageBusService, queue, threadFactory, idleStrategy, counterFactory);
        }


        return Optional.of(messageBusService);
    }

    /**
     * Optional; built only when network.healthcheck exists. It runs on its own network-healthcheck
     * thread with host, port and backlog taken from that section, and it uses the root counter
     * factory without a parent name.
     */
    private static Optional<NetworkHealthcheck> createNetworkHealthcheck(Config config, ThreadFactories threadFactories, CounterFactory counterFactory) {
        final String keyName = "network.healthcheck";

        if (!config.hasPath(keyName)) {
            return Optional.empty();
        }

        NetworkHealthcheckDef network = ConfigUtil.createBean(config, keyName, NetworkHealthcheckDef.class);
        ThreadFactory threadFactory = threadFactories.create("network-healthcheck");
        NetworkHealthcheck healthcheck = new NetworkHealthcheck(network.getHost(), network.getPort(), network.getBacklog(), threadFactory, counterFactory);

        return Optional.of(healthcheck);
    }

    /**
     * The engine keys trade-gateway clients by the AlphanumericCodec encoding of the SenderCompID,
     * a long, rather than by the string. The same codec produces the keys for fee schedules and
     * algorithm proxies.
     */
    private static BiConsumer<String, TradeGateway> createTradeGatewayRegister(EmberEngine ember) {
        return (senderCompID, gateway) -> ember.addTradeGatewayClient(AlphanumericCodec.encode(senderCompID), gateway);
    }

    /**
     * Iterates the keys of the connectors object, giving each connector its own sub-config and
     * name. The name is used for counters, the thread name and the fee schedule key.
     */
    private static List<TradeConnector> createTradeConnectors(
            Config config,
            ThreadFactories threadFactories,
            EmberServiceProxy emberService,
            DXTickDB timebase,
            InstrumentSnapshot instrumentSnapshot,
            InstrumentMetadataProvider securityMaster,
            CurrencyMetadataProvider currencyMetadataProvider,
            PricingService pricingService,
            CounterFactory counterFactory,
            ExchangeFeesProvider exchangeFeesProvider,
            AgentEndpointControl agent
    ) {
        List<TradeConnector> connectors = new ArrayList<>();

        Config connectorsConfig = config.getConfig("connectors");
        for (String name : connectorsConfig.root().keySet()) {
            Config connectorConfig = connectorsConfig.getConfig(name);
            TradeConnector connector = createTradeConnector(
                    connectorConfig,
                    name,
                    threadFactories,
                    emberService,
                    timebase,
                    instrumentSnapshot,
                    securityMaster,
                    currencyMetadataProvider,
                    pricingService,
                    counterFactory,
                    exchangeFeesProvider,
                    agent
            );
            connectors.add(connector);
        }

        return connectors;
    }

    /**
     * Returns null unless both the authentication section and its factory key exist and the config
     * has gateways. The definition is bound again when the authenticator context is built.
     */
    private static GatewayAuthenticatorFactory createGatewayAuthenticatorFactory(Config config) {
        if (config.hasPath("gateways.authentication") && config.hasPath("gateways.authentication.factory") &&
            EmberAppHelper.hasGateways(config)) {

            GatewayAuthenticationDef definition = ConfigUtil.createBean(config, "gateways.authentication", GatewayAuthenticationDef.class);
            return definition.create();
        }
        return null;
    }

    /**
     * The authenticator runs on a gateway-authenticator thread with the idle strategy from
     * gateways.authentication, and it uses the root counter factory.
     */
    private static GatewayAuthenticatorContext createGatewayAuthenticatorContext(Config config, CounterFactory counterFactory, ThreadFactories threadFactories) {
        GatewayAuthenticationDef definition = ConfigUtil.createBean(config, "gateways.authentication", GatewayAuthenticationDef.class);
        ThreadFactory threadFactory = threadFactories.create("gateway-authenticator");
        return new GatewayAuthenticatorContext(counterFactory, threadFactory, definition.getIdleStrategy().create());
    }

    /**
     * gateways.trade is optional. Each named gateway is built only if the client database returns
     * a list for it under FIX_ORDER_ENTRY. Only null causes a skip: an empty list still produces a
     * gateway.
     */
    private static List<TradeGateway> createTradeGateways(
            Config config,
            ThreadFactories threadFactories,
            EmberServiceProxy ember,
            InstrumentSnapshot instrumentProvider,
            CounterFactory counterFactory,
            GatewayClientDatabase clientDatabase,
            AgentGatewayControl agent,
            GatewayAuthentication authentication,
            BiConsumer<String, TradeGateway> tradeGatewayClientRegister
    ) {
        List<TradeGateway> gateways = new ArrayList<>();

        if (config.hasPath("gateways.trade")) {
            Config gatewaysConfig = config.getConfig("gateways.trade");
            for (String name : gatewaysConfig.root().keySet()) {
                Config gatewayConfig = gatewaysConfig.getConfig(name);
                // The lookup is by gateway type plus name, so an order-entry gateway and a
                // market-data gateway may share a name and still get different clients.
                List<GatewayClientInfo> gatewayClientSet = clientDatabase.get(GatewayType.FIX_ORDER_ENTRY, name);
                if (gatewayClientSet == null) {
                    LogKeeper.LOG.info("Order Entry gateway %s doesn't have any client sessions, skipping it.").with(name);
                    continue;
                }

                TradeGateway gateway = createTradeGatewayEmbedded(
                        gatewayConfig,
                        name,
                        threadFactories,
                        ember,
                        instrumentProvider,
                        counterFactory,
                        agent,
                        authentication,
                        gatewayClientSet,
                        tradeGatewayClientRegister
                );
                gateways.add(gateway);
            }
        }

        return gateways;
    }

    /**
     * Mirrors createTradeGateways for gateways.marketdata, looking clients up under
     * FIX_MARKET_DATA. Here the skip again happens only on null, and no engine callback is
     * involved.
     */
    private static List<MarketDataGateway> createMarketDataGateways(
            Config config,
            ThreadFactories threadFactories,
            EmberService ember,
            InstrumentSnapshot instrumentProvider,
            DXTickDB timebase,
            CounterFactory counterFactory,
            GatewayClientDatabase clientDatabase,
            AgentGatewayControl agent,
            GatewayAuthentication authentication,
            ErrorThrottlerManager errorThrottlerManager
    ) {
        List<MarketDataGateway> gateways = new ArrayList<>();

        if (config.hasPath("gateways.marketdata")) {
            Config gatewaysConfig = config.getConfig("gateways.marketdata");
            for (String name : gatewaysConfig.root().keySet()) {
                Config gatewayConfig = gatewaysConfig.getConfig(name);
                List<GatewayClientInfo> gatewayClients = clientDatabase.get(GatewayType.FIX_MARKET_DATA, name);
                if (gatewayClients == null) {
                    LogKeeper.LOG.info("Market Data gateway %s doesn't have any client sessions, skipping it.").with(name);
                    continue;
                }

                MarketDataGateway gateway = createMarketDataGateway(
                        gatewayConfig,
                        name,
                        threadFactories,
                        instrumentProvider,
                        timebase,
                        counterFactory,
                        gatewayClients,
                        agent,
                        authentication,
                        errorThrottlerManager
                );
                gateways.add(gateway);
            }
        }

        return gateways;
    }

    /**
     * Builds the core engine from the engine section. Every settings key read here is required,
     * because getInt, getBoolean and getStringList throw when a key is missing. The engine is
     * given the system clock, a risk manager factory backed by the injector, and the shared
     * instrument snapshot.
     */
    private static EmberEngine createEmberEngine(
            Config config,
            BeanInjectionService injector,
            InstrumentSnapshot instrumentSnapshot,
            @Nonnull DXTickDB timebase,
            @Nullable PricingService pricingService,
            @Nullable TradingCalendarProvider calendarProvider,
            CounterFactory counterFactory
    ) {
        Config engineConfig = config.getConfig("engine");
        // The validator comes from a custom factory under engine.validation with null as the
        // fallback, so a missing or empty definition yields null, which is rejected just below.
        OrderRequestValidator requestValidator = ConfigUtil.createByCustomFactory(engineConfig, "validation",
            OrderRequestValidator.class, null, null);

        if (requestValidator == null) {
            throw new IllegalArgumentException("Engine request validator cannot be NULL!");
        }

        OrdersCacheSettings ordersCacheSettings = EmberAppHelper.createOrderCacheSettings(config);
        EmberEngineSettings settings = new EmberEngineSettings(
                engineConfig.getInt("maxNumberOfRequestErrorsToLog"),
                engineConfig.getInt("maxInactiveUnknownWarningsToLog"),
                engineConfig.getInt("maxRiskVetosToLog"),
                engineConfig.getBoolean("convertStatusEventsToNormalEvents"),
                engineConfig.getBoolean("useMaxRemainingQuantity")
        );

        // Null destinations are applied after construction because the settings constructor takes
        // only the five scalar values.
        settings.setNullDestinations(engineConfig.getStringList("nullDestinations"));
        OrderRouter orderRouter = EmberAppHelper.createOrderRouter(config);
            ExtendedInstrumentInfoFactory<? extends EngineInstrumentInfo> instrumentInfoFactory = EmberAppHelper.createInstrumentInfoFactory(config);

        return new EmberEngine(
                timebase,
                pricingService,
                calendarProvider,
                new DefaultRiskManagerFactory(config, injector),
                instrumentInfoFactory,
                counterFactory,
                SystemEpochClock.INSTANCE,
                requestValidator, ordersCacheSettings,
                settings,
                orderRouter,
                instrumentSnapshot
        );
    }

    /**
     * Wraps the engine's invocation proxy in an EmberServiceProxy that also keeps the engine
     * itself, the shutdown timeout and an optional order-request transformer.
     */
    private static EmberServiceProxy createEmberServiceProxy(
            Config config,
            ThreadFactories threadFactories,
            EmberEngine engine,
            CounterFactory counterFactory,
            Aeron aeron,

            BeanInjectionService injector) {

        ServiceProxy engineProxy = createEmberEngineProxy(config, threadFactories, engine, counterFactory, aeron);

        long shutdownTimeout = ConfigUtil.getDuration(config, "shutdownTimeout", TimeUnit.MILLISECONDS);
        // The transformer is resolved through the injector and falls back to null, so a config
        // without engine.transformer gives a proxy without a transformer.
        OrderRequestTransformer transformer = ConfigUtil.createByCustomFactory(config, "engine.transformer", OrderRequestTransformer.class, injector, null);
        return new EmberServiceProxy(engineProxy, engine, shutdownTimeout, transformer);
    }

    /**
     * Chooses how calls reach the engine. A cluster section takes precedence over journal; with
     * neither, a plain in-memory queue is used. All three modes run the engine on a trade-engine
     * thread with engineIdleStrategy. Counters here are created on the root factory, not under the
     * Ember parent.
     */
    private static ServiceProxy createEmberEngineProxy(Config config, ThreadFactories threadFactories, EmberEngine engine, CounterFactory counterFactory, Aeron aeron) {
        if (config.hasPath("cluster")) {
            // Clustered mode replays from the journal image starting at the latest snapshot, and
            // it runs four threads with their own idle strategies: engine, replicator, journal
            // swapper and coordinator.
            JournalImage journalImage = EmberAppHelper.createJournalImage(config);
            JournalSnapshotSelector snapshotSelector = JournalSnapshotSelector.latest();
            ClusteredEmber clusteredEmber = new ClusteredEmber(engine);

            ThreadFactory engineThreadFactory = threadFactories.create("trade-engine");
            IdleStrategy engineIdleStrategy = ConfigUtil.createBySpecifiedFactory(config, "engineIdleStrategy", IdleStrategyDef.class);
            ThreadFactory replicatorThreadFactory = threadFactories.create("replicator");
            IdleStrategy replicatorIdleStrategy = ConfigUtil.createBySpecifiedFactory(config, "replicatorIdleStrategy", IdleStrategyDef.class);
            ThreadFactory journalSwapperFactory = threadFactories.create("journal-swapper");
            IdleStrategy journalSwapperIdleStrategy = ConfigUtil.createBySpecifiedFactory(config, "swapperIdleStrategy", IdleStrategyDef.class);
            ThreadFactory coordinatorFactory = threadFactories.create("coordinator");
            IdleStrategy coordinatorIdleStrategy = ConfigUtil.createBySpecifiedFactory(config, "coordinatorIdleStrategy", IdleStrategyDef.class);

            // A clusterCoordinator section is required in clustered mode; without it startup fails
            // with IllegalArgumentException.
            if (!config.hasPath("clusterCoordinator")) {
                throw new IllegalArgumentException("Cluster configuration is missing clusterCoordinator stanza");
            }
            CoordinatorClient coordinatorClient = ConfigUtil.createByCustomFactory(config, "clusterCoordinator", CoordinatorClient.class, null);
            ClusterDef clusterDef = ConfigUtil.createBean(config.getConfig("cluster"), ClusterDef.class);
            Cluster cluster = clusterDef.create(coordinatorClient, journalImage, snapshotSelector,
                    aeron, clusteredEmber, engineThreadFactory, engineIdleStrategy, replicatorThreadFactory,
                    replicatorIdleStrategy, journalSwapperFactory, journalSwapperIdleStrategy, coordinatorFactory, coordinatorIdleStrategy);

            return new ClusteredServiceProxy(cluster);
        }
        
        if (config.hasPath("journal")) {
            JournalImage journalImage = EmberAppHelper.createJournalImage(config);
            JournalSnapshotSelector snapshotSelector = JournalSnapshotSelector.latest();

            // Journaled mode restores from the latest snapshot, invokes the engine through
            // EmberInvoker, and counts succeeded offers, failed offers and segment misses on the
            // inbound side.
            return new JournaledServiceProxy(journalImage, snapshotSelector, engine, new EmberInvoker(),
                threadFactories.create("trade-engine"),
                ConfigUtil.createBySpecifiedFactory(config, "engineIdleStrategy", IdleStrategyDef.class),
                threadFactories.create("journal-swapper"),
                ConfigUtil.createBySpecifiedFactory(config, "swapperIdleStrategy", IdleStrategyDef.class),
                counterFactory.newCounter("InboundSucceededOffers"),
                counterFactory.newCounter("InboundFailedOffers"),
                counterFactory.newCounter("InboundSegmentMisses")
            );
        } else {
            // An MPSC ring buffer lets many component threads offer calls while the single
            // trade-engine thread consumes them. Its capacity comes from queue.capacity as a
            // memory size, and failed offers are counted.
            return new QueuedServiceProxy(
                new MPSCRingBuffer(EmberAppHelper.getMemorySize(config, "queue.capacity")),
                engine, new EmberInvoker(),
                threadFactories.create("trade-engine"),
                ConfigUtil.createBySpecifiedFactory(config, "engineIdleStrategy", IdleStrategyDef.class),
                counterFactory.newCounter("InboundFailedOffers")
            );
        }
    }

    /**
     * Builds one connector behind its own queue and thread. The connector sends to the engine
     * through a counted view of the service proxy, which may be wrapped for fee handling, and it
     * receives engine calls through a TradeConnectorProxy on a connector-<name> thread.
     */
    private static TradeConnector createTradeConnector(
            Config config,
            String connectorName,
            ThreadFactories threadFactories,
            EmberServiceProxy ember,
            DXTickDB timebase,
            InstrumentSnapshot instrumentSnapshot,
            InstrumentMetadataProvider securityMaster,
            CurrencyMetadataProvider currencyMetadataProvider,
            PricingService pricingService,
            CounterFactory counterFactory,
            ExchangeFeesProvider exchangeFeesProvider,
            AgentEndpointControl agent
    ) {
        // Counters are grouped under TradeConnector and the connector's name, so two connectors
        // record their counters separately.
        counterFactory = new ParentCounterFactory("TradeConnector", connectorName, counterFactory);
        LogKeeper.LOG.debug("Loading configuration of connector \"%s\"").with(connectorName);

        Counter outboundFailedOffersCounter = counterFactory.newCounter("OutboundFailedOffers");
        Counter outboundSucceededOffersCounter = counterFactory.newCounter("OutboundSucceededOffers");
        // The current term is captured before the view is created and is passed to the connector
        // in its context.
        long term = ember.term();
        // The view counts the connector's successful and failed offers into the engine on these
        // two counters.
        Ember emberProxy = ember.viewOf(outboundFailedOffersCounter, outboundSucceededOffersCounter);

        TradeConnectorDef connectorDef = ConfigUtil.createBean(config, TradeConnectorDef.class);
        // Fee conversion and a fee schedule cannot both be set; a schedule registered here is
        // keyed by the connector name.
        emberProxy = wrapIfNecessary(connectorName, connectorDef.isFeeConversion(), connectorDef.getFeeSchedule(), exchangeFeesProvider, pricingService, instrumentSnapshot, emberProxy);

        TradeConnectorContext connectorContext = new TradeConnectorContext(
                connectorName,
                term,
                emberProxy,
                timebase,
                instrumentSnapshot,
                securityMaster,
                currencyMetadataProvider,
                pricingService,
                counterFactory,
                SystemEpochClock.INSTANCE,
                EmberAppHelper.createFixAgentControl(config, agent)
        );

        TradeConnector connector = connectorDef.create(connectorContext);
        ThreadFactory threadFactory = threadFactories.create("connector-" + connectorName);
        SPSCRingBuffer queue = new SPSCRingBuffer(connectorDef.getQueueCapacity());
        IdleStrategy idleStrategy = connectorDef.getIdleStrategy().create();
        // The DMA flag from the definition is passed to the proxy alongside the queue, thread and
        // idle strategy.
        boolean isDMA = connectorDef.isDMA();
        return new TradeConnectorProxy(connector, queue, threadFactory, idleStrategy, counterFactory, isDMA);
    }

    /**
     * Chooses at most one fee wrapper around the engine view. Fee conversion combined with a fee
     * schedule throws. Conversion alone wraps the view with FeeConvertingEmberProxy. A schedule
     * alone is used only when a fees provider exists: it is registered under encode(name), looked
     * up again, and the view is wrapped only if the lookup is non-null. In every other case the
     * view is returned unchanged.
     */
    private static Ember wrapIfNecessary(String name, boolean activateFeeConversion, FeeSchedule feeSchedule, ExchangeFeesProvider exchangeFeesProvider, PricingService pricingService, InstrumentSnapshot instrumentSnapshot, Ember emberProxy) {
        if (activateFeeConversion) {
            if (feeSchedule != null) {
                throw new IllegalArgumentException("Connector or Algorithm uses incompatible fee conversion methods: " + name);
            } else {
                emberProxy = new FeeConvertingEmberProxy(emberProxy, pricingService, instrumentSnapshot);
            }
        } else if (feeSchedule != null && exchangeFeesProvider != null) {
            // For a component named CME the schedule is stored and fetched under encode("CME"),
            // the same kind of key the engine uses for gateway clients and algorithms.
            long key = AlphanumericCodec.encode(name);
            exchangeFeesProvider.register(key, feeSchedule);
            FeeScheduleLookup feeScheduleLookup = exchangeFeesProvider.getFeeSchedule(key);
            if (feeScheduleLookup != null) {
                emberProxy = new FeeComputingEmberProxy(emberProxy, feeScheduleLookup);
            }
        }
        return emberProxy;
    }

    /*package*/ static TradeGateway createTradeGatewayEmbedded(
            Config config,
            String name,
            ThreadFactories threadFactories,
            EmberServiceProxy ember,
            InstrumentSnapshot instrumentProvider,
            CounterFactory parentCounterFactory,
            AgentGatewayControl agent,
            GatewayAuthentication authentication,
            List<GatewayClientInfo> gatewayClientSet,
            BiConsumer<String, TradeGateway> clientRegister) {

        // Builds an in-process trade gateway with two threads: a transport thread and a session
        // thread that drains the proxy queue. Counters are grouped under TradeGateway and the
        // gateway name.
        LogKeeper.LOG.debug("Loading configuration of TRADE gateway \"%s\"").with(name);

        TradeGatewayDef def = ConfigUtil.createBean(config, TradeGatewayDef.class);

        CounterFactory counterFactory = new ParentCounterFactory("TradeGateway", name, parentCounterFactory);
        ThreadFactory transportThreadFactory = threadFactories.create("trade-gwy-trans-" + name);
        ThreadFactory gatewayThreadFactory = threadFactories.create("trade-gwy-sess-" + name);

        Counter outboundFailedOffersCounter = counterFactory.newCounter("OutboundFailedOffers");
        Counter outboundSucceededOffersCounter = counterFactory.newCounter("OutboundSucceededOffers");
        // One counted view of the engine proxy fills three roles in the gateway context; the
        // standalone variant fills the same slots with a bus publication, null and a no-op
        // shutdown handler.
        EmberServiceProxyView emberService = ember.viewOf(outboundFailedOffersCounter, outboundSucceededOffersCounter);

        TradeGatewayContext gatewayContext = new TradeGatewayContext(
                name,
                SystemEpochClock.INSTANCE,
                counterFactory,
                transportThreadFactory,
                gatewayClientSet,
                emberService,
                emberService,
                emberService,
                agent,
                authentication
        );
        TradeGateway gateway = def.create(gatewayContext);
        SPSCRingBuffer queue = new SPSCRingBuffer(def.getQueueCapacity());
        IdleStrategy idleStrategy = def.getIdleStrategy().create();
        // The gateway is driven by its proxy: the engine's calls are queued on an SPSC buffer and
        // replayed on the session thread.
        TradeGatewayProxy proxy = new TradeGatewayProxy(gateway, queue, gatewayThreadFactory, idleStrategy, counterFactory);

        // Each client's SenderCompID is mapped to the proxy rather than to the raw gateway, so
        // engine messages for that client go through the queue and thread above.
        for (GatewayClientInfo info : gatewayClientSet) {
            clientRegister.accept(info.getSenderCompId(), proxy);
        }

        return proxy;
    }

    /*package*/ static WorkerRunner createTradeGatewayStandalone(
            Config config,
            String name,
            ThreadFactories threadFactories,
            Publication publication,
            Subscription subscription,
            CounterFactory parentCounterFactory,
            List<GatewayClientInfo> gatewayClientSet, AgentGatewayControl agent, GatewayAuthentication authentication) {

        // Builds a trade gateway that runs outside the engine process. It sends through a bus
        // publication instead of an engine view, has no ring buffer, and is driven by a
        // WorkerRunner whose worker reads from the subscription on the session thread. Worker
        // exceptions go to the default logging handler. The definition is bound after the context
        // here, which works because the context does not depend on it.
        LogKeeper.LOG.debug("Loading configuration of TRADE gateway \"%s\"").with(name);

        CounterFactory counterFactory = new ParentCounterFactory("TradeGateway", name, parentCounterFactory);
        ThreadFactory transportThreadFactory = threadFactories.create("trade-gwy-trans-" + name);
        ThreadFactory gatewayThreadFactory = threadFactories.create("trade-gwy-sess-" + name);

        TradeGatewayContext gatewayContext = new TradeGatewayContext(
                name,
                SystemEpochClock.INSTANCE,
                counterFactory,
                transportThreadFactory,
                gatewayClientSet,
                publication,
                null,
                NoOpShutdownResponseHandler.INSTANCE,
                agent,
                authentication
        );
        TradeGatewayDef def = ConfigUtil.createBean(config, TradeGatewayDef.class);
        TradeGateway gateway = def.create(gatewayContext);
        IdleStrategy idleStrategy = def.getIdleStrategy().create();
        TradeGatewayStandaloneWorker standaloneWorker = new TradeGatewayStandaloneWorker(gateway, subscription);

        return new WorkerRunner(gatewayThreadFactory, standaloneWorker, idleStrategy, LoggingExceptionHandler.DEFAULT);
    }

    private static MarketDataGateway createMarketDataGateway(
            Config config,
            String name,
            ThreadFactories threadFactories,
            InstrumentSnapshot instrumentProvider,
            DXTickDB timebase,
            CounterFactory counterFactory,
            List<GatewayClientInfo> gatewayClients,
            AgentGatewayControl agent,
            GatewayAuthentication authentication,
            ErrorThrottlerManager errorThrottlerManager
    ) {
        // Builds an in-process market-data gateway. A TimeBase poller factory with a linear
        // reconnect delay feeds it, and it runs on its own transport and session threads, with
        // counters under MarketDataGateway and the gateway name.
        LogKeeper.LOG.debug("Loading configuration of MARKETDATA gateway \"%s\"").with(name);

        MarketDataGatewayDef def = ConfigUtil.createBean(config, MarketDataGatewayDef.class);
        CounterFactory gatewayCounterFactory = new ParentCounterFactory("MarketDataGateway", name, counterFactory);
        ThreadFactory transportThreadFactory = threadFactories.create("marketdata-gwy-trans-" + name);
        ThreadFactory gatewayThreadFactory = threadFactories.create("marketdata-gwy-sess-" + name);
        Delay reconnectDelay = new LinearDelay(1000, 100000, 1000);
        // The cached clock is shared by the poller factory and the gateway context, so both read
        // the same cached time value.
        CachedEpochClock cachedEpochClock = new CachedEpochClock();
        TimeBaseMessagePollerFactory pollerFactory = new TimeBaseMessagePollerFactory(cachedEpochClock, reconnectDelay, timebase, name);
        MarketDataGatewayContext gatewayContext = new MarketDataGatewayContext(
                name,
                SystemEpochClock.INSTANCE,
                cachedEpochClock,
                gatewayCounterFactory,
                transportThreadFactory,
                instrumentProvider,
                gatewayClients,
                pollerFactory,
                timebase,
                agent,
                authentication
        );
        MarketDataGateway gateway = def.create(gatewayContext);

        SPSCRingBuffer queue = new SPSCRingBuffer(def.getQueueCapacity());
        IdleStrategy idleStrategy = def.getIdleStrategy().create();

        // The proxy queues calls on an SPSC buffer for the session thread, and it receives the
        // shared error throttler manager.
        return new MarketDataGatewayProxy(gateway, queue, gatewayThreadFactory, idleStrategy, gatewayCounterFactory, errorThrottlerManager);
    }

    /*package*/ static MarketDataGateway createMarketDataGatewayStandalone(
            Config config,
            String name,
            ThreadFactories threadFactories,
            DXTickDB timebase,
            CounterFactory counterFactory,
            List<GatewayClientInfo> gatewayClients,
            AgentGatewayControl agent,
            GatewayAuthentication authentication,
            ErrorThrottlerManager errorThrottlerManager
    ) {
        // Same construction as createMarketDataGateway, except the context gets the empty
        // instrument snapshot because no engine snapshot exists when the gateway runs standalone.
        LogKeeper.LOG.debug("Loading configuration of MARKETDATA gateway \"%s\"").with(name);

        MarketDataGatewayDef def = ConfigUtil.createBean(config, MarketDataGatewayDef.class);
        CounterFactory gatewayCounterFactory = new ParentCounterFactory("MarketDataGateway", name, counterFactory);
        ThreadFactory transportThreadFactory = threadFactories.create("marketdata-gwy-trans-" + name);
        ThreadFactory gatewayThreadFactory = threadFactories.create("marketdata-gwy-sess-" + name);
        Delay reconnectDelay = new LinearDelay(1000, 100000, 1000);
        CachedEpochClock cachedEpochClock = new CachedEpochClock();
        TimeBaseMessagePollerFactory pollerFactory = new TimeBaseMessagePollerFactory(cachedEpochClock, reconnectDelay, timebase, name);
        MarketDataGatewayContext context = new MarketDataGatewayContext(
                name,
                SystemEpochClock.INSTANCE,
                cachedEpochClock,
                gatewayCounterFactory,
                transportThreadFactory,
                EmptyInstrumentSnapshot.INSTANCE,
                gatewayClients,
                pollerFactory,
                timebase,
                agent,
                authentication
        );
        MarketDataGateway gateway = def.create(context);

        SPSCRingBuffer queue = new SPSCRingBuffer(def.getQueueCapacity());
        IdleStrategy idleStrategy = def.getIdleStrategy().create();

        return new MarketDataGatewayProxy(gateway, queue, gatewayThreadFactory, idleStrategy, gatewayCounterFactory, errorThrottlerManager);
    }

    /*package*/ static List<DropCopy> createDropCopies(Config config, ThreadFactories threadFactories, CounterFactory parentCounterFactory) {
        // Every key under the dropCopy section, which is required, becomes a proxied drop copy
        // with its own queue, drop-copy-<name> thread and counters. The proxy is given the
        // definition's OrderEvent filter and transformer.
        List<DropCopy> list = new ArrayList<>();
        Config dropCopiesConfig = config.getConfig("dropCopy");
        for (String name : dropCopiesConfig.root().keySet()) {
            DropCopyDef def = ConfigUtil.createBean(dropCopiesConfig, name, DropCopyDef.class);
            Predicate<OrderEvent> filter = def.getFilter().create();
            CounterFactory counterFactory = new ParentCounterFactory("DropCopy", name, parentCounterFactory);
            SPSCRingBuffer queue = new SPSCRingBuffer(def.getQueueCapacity());
            IdleStrategy idleStrategy = def.getIdleStrategy().create();
            ThreadFactory threadFactory = threadFactories.create("drop-copy-" + name);
            DropCopyContext context = new DropCopyContext(name, SystemEpochClock.INSTANCE, counterFactory);
            DropCopy dropCopy = def.create(context);

            DropCopyProxy proxy = new DropCopyProxy(dropCopy, queue, threadFactory, idleStrategy, counterFactory, def.createTransformer(), filter);
            list.add(proxy);
        }
        return list;
    }

    /**
     * Each key under algorithms is built through createAlgorithm; the first failure propagates and
     * stops startup.
     */
    private static List<AlgorithmProxy> createAlgorithms(
            Config config,
            InstrumentSnapshot instrumentSnapshot,
            InstrumentMetadataProvider securityMaster,
            CurrencyMetadataProvider currencyMetadataProvider,
            PricingService pricingService,
            TradingCalendarProvider calendarProvider,
            EmberServiceProxy ember,
            DXTickDB timebase,
            ThreadFactories threadFactories,
            CounterFactory counterFactory,
            GatewayClientDatabase clientDatabase,
            ExchangeFeesProvider exchangeFeesProvider,
            ErrorThrottlerManager errorThrottlerManager
    ) {
        List<AlgorithmProxy> proxies = new ArrayList<>();

        Config algorithmsConfig = config.getConfig("algorithms");
        for (String name : algorithmsConfig.root().keySet()) {
            Config algorithmConfig = algorithmsConfig.getConfig(name);
            AlgorithmProxy algorithm = createAlgorithm(name, algorithmConfig, instrumentSnapshot, securityMaster, currencyMetadataProvider, pricingService,
                    ember, timebase, threadFactories, counterFactory, calendarProvider, clientDatabase, errorThrottlerManager, exchangeFeesProvider);
            proxies.add(algorithm);
        }

        return proxies;
    }

    private static AlgorithmProxy createAlgorithm(
            String name,
            Config config,
            InstrumentSnapshot instrumentSnapshot,
            InstrumentMetadataProvider securityMaster,
            CurrencyMetadataProvider currencyMetadataProvider,
            PricingService pricingService,
            EmberServiceProxy ember,
            DXTickDB timebase,
            ThreadFactories threadFactories,
            CounterFactory counterFactory,
            TradingCalendarProvider calendarProvider,
            GatewayClientDatabase clientDatabase,
            ErrorThrottlerManager errorThrottlerManager,
            ExchangeFeesProvider exchangeFeesProvider
    ) {
        // Any runtime failure while deploying is logged with the algorithm's name and rethrown, so
        // one bad algorithm stops the whole server from starting.
        try {
            Config settings = config.getConfig("settings");
            // The factory class is named by the factory key, and the factory bean is populated
            // from the settings subtree.
            AlgorithmFactory algorithmFactory = ConfigUtil.createBean(settings, ConfigUtil.getClass(config, "factory"));
            CounterFactory countersFactory = new ParentCounterFactory("Algorithm", name, counterFactory);
            // The transformer is optional and falls back to null; it uses no injector, unlike the
            // engine-level transformer.
            OrderRequestTransformer messageTransformer = ConfigUtil.createByCustomFactory(config, "transformer", OrderRequestTransformer.class, null, null);
            TypeLoader typeLoader = EmberAppHelper.createAlgorithmTypeLoader(config, timebase);
            // The type loader and market supplier are built per algorithm and share that
            // algorithm's TimeBase access. The same market supplier is handed to both the context
            // and the worker.
            MarketSupplier marketSupplier = EmberAppHelper.createMarketSupplier(config, timebase, instrumentSnapshot, typeLoader, errorThrottlerManager);


            Counter outboundFailedOffersCounter = countersFactory.newCounter("OutboundFailedOffers");
            Counter outboundSucceededOffersCounter = countersFactory.newCounter("OutboundSucceededOffers");
            long term = ember.term();
            // The algorithm sends to the engine through a counted view, possibly wrapped for fees,
            // exactly as a connector does.
            Ember emberProxy = ember.viewOf(outboundFailedOffersCounter, outboundSucceededOffersCounter);

            // feeSchedule is optional and feeConversion defaults to false, so by default no fee
            // wrapper is applied.
            FeeSchedule feeSchedule = ConfigUtil.createOptionalBean(config, "feeSchedule", FeeSchedule.class);
            boolean feeConversion = ConfigUtil.getBoolean(config, "feeConversion", false);
            emberProxy = wrapIfNecessary(name, feeConversion, feeSchedule, exchangeFeesProvider, pricingService, instrumentSnapshot, emberProxy);

            AlgorithmContext algorithmContext = createAlgorithmContext(
                    config,
                    name,
                    term,
                    instrumentSnapshot,
                    securityMaster,
                    currencyMetadataProvider,
                    pricingService,
                    emberProxy,
                    messageTransformer,
                    timebase,
                    typeLoader,
                    marketSupplier,
                    threadFactories,
                    countersFactory,
                    calendarProvider,
                    clientDatabase,
                    errorThrottlerManager,
                    exchangeFeesProvider
            );

            Algorithm algorithm = algorithmFactory.create(algorithmContext);

            // Queue capacity and idle strategy come from the algorithm's own config, and the
            // worker drains the SPSC queue while also driving the market supplier.
            int queueCapacity = ConfigUtil.getMemorySize(config, "queueCapacity");
            ThreadFactory threadFactory = threadFactories.create("algorithm-" + name);
            IdleStrategy idleStrategy = ConfigUtil.createBySpecifiedFactory(config, "idleStrategy", IdleStrategyDef.class);
            RingBuffer queue = new SPSCRingBuffer(queueCapacity);
            AlgorithmWorker worker = new AlgorithmWorker(queue, algorithm, marketSupplier);

            // The DMA flag is read from an annotation on the factory class, not on the algorithm
            // instance it creates.
            boolean isDMA = algorithmFactory.getClass().isAnnotationPresent(DMA.class);
            boolean isSystemAlgo = algorithmFactory.getClass().isAnnotationPresent(DMA.class);

            // The proxy is keyed by the encoded config name, and the algorithm's own reported name
            // is passed alongside that key.
            return new AlgorithmProxy(AlphanumericCodec.encode(name), algorithm.getName(), queue, worker, threadFactory, idleStrategy, countersFactory, isDMA, isSystemAlgo);
        } catch (RuntimeException e) {
            LogKeeper.LOG.error("Error deploying algorithm %s: %s").with(name).with(e.getMessage());
            throw e;
        }
    }

    private static AlgorithmContext createAlgorithmContext(
            Config config,
            String id,
            long term,
            InstrumentSnapshot instrumentSnapshot,
            InstrumentMetadataProvider securityMaster,
            CurrencyMetadataProvider currencyMetadataProvider,
            PricingService pricingService,
            Ember ember,
            OrderRequestTransformer requestTransformer,
            DXTickDB timebase,
            TypeLoader typeLoader,
            MarketSupplier marketSupplier,
            ThreadFactories threadFactories,
            CounterFactory counterFactory,
            TradingCalendarProvider calendarProvider,
            GatewayClientDatabase clientDatabase,
            ErrorThrottlerManager errorThrottlerManager,
            ExchangeFeesProvider exchangeFeesProvider
    ) {
        // config here is the algorithm's own section, so cluster.nodeId and the
        // engine.validation.settings keys are looked up relative to it, not to the root config.
        // The trader id falls back to ES.
        String traderId = ConfigUtil.getString(config, "cluster.nodeId", "ES");
        // Each algorithm logs under its own category, ember.algorithm.<id>.
        Log logger = LogFactory.getLog("ember.algorithm." + id);
        boolean allowFastCancel = ConfigUtil.getBoolean(config, "engine.validation.settings.allowFastCancel", false);
        boolean allowFastReplace = ConfigUtil.getBoolean(config, "engine.validation.settings.allowFastReplace", false);
        // clock.time() is treated as milliseconds, which toMicros then converts: a reading of
        // 1,500 ms seeds the counter at 1,500,000.
        EpochClock clock = SystemEpochClock.INSTANCE;

        // order id sequence is seeded with the current time in microseconds
        CharSeqCounter orderIdGenerator = new CharSeqCounter(TimeUnit.MILLISECONDS.toMicros(clock.time()));

        // clientDatabase::iterate gives the algorithm a way to walk the gateway clients without
        // holding the whole database.
        return new AlgorithmContextImpl(traderId, id, term, logger, ember, requestTransformer, clock,
            instrumentSnapshot, securityMaster, pricingService, timebase, typeLoader, marketSupplier,
            counterFactory, orderIdGenerator, calendarProvider, currencyMetadataProvider, clientDatabase::iterate, errorThrottlerManager,
            exchangeFeesProvider, allowFastCancel, allowFastReplace);
    }

    /**
     * engine.exceptions is required. A true haltOnTimebaseLoss forces HaltTrading whatever
     * timebaseDisconnect says; otherwise timebaseDisconnect must hold a valid enum name, because
     * getEnum throws when it is missing or invalid. A watchdog is returned only when the TimeBase
     * implements Disconnectable.
     */
    private static Optional<TimebaseConnectionWatchdog> createTimebaseConnectionWatchdog(Config config, DXTickDB timebase, EmberService service) {
        Config engineExceptions = config.getConfig("engine.exceptions");
        TimebaseDisconnectAction disconnectAction;
        if (engineExceptions.hasPath("haltOnTimebaseLoss") && engineExceptions.getBoolean("haltOnTimebaseLoss")) {
            disconnectAction = TimebaseDisconnectAction.HaltTrading;
        } else {
            disconnectAction = engineExceptions.getEnum(TimebaseDisconnectAction.class, "timebaseDisconnect");
        }

        if (disconnectAction == null || !(timebase instanceof Disconnectable)) {
            return Optional.empty();
        }

        TimebaseConnectionWatchdog watchdog = new TimebaseConnectionWatchdog(disconnectAction, service);
        Disconnectable disconnectable = (Disconnectable) timebase;
        // The watchdog is registered as a disconnect listener before it is returned, so it is
        // already listening when it is added to the engine.
        disconnectable.addDisconnectEventListener(watchdog);
        return Optional.of(watchdog);
    }

    /**
     * With no TimeBase no instrument service is created. Otherwise a consumer follows the
     * configured stream and filter and reconnects with the configured delay, updating the snapshot
     * and notifying the service. It runs on an instrument-updater thread.
     */
    private static Optional<InstrumentService> createInstrumentService(Config config, EmberService service, InstrumentSnapshot provider, DXTickDB timebase, CurrencyMetadataProvider currencyMetadataProvider, ThreadFactories threadFactories) {
        if (timebase == null) {
            return Optional.empty();
        }

        InstrumentServiceDef instrumentServiceDef = ConfigUtil.createBean(config, "instruments", InstrumentServiceDef.class);
        SystemEpochClock clock = SystemEpochClock.INSTANCE;
        String streamKey = instrumentServiceDef.getSubscription().getStream();
        String filter = instrumentServiceDef.getSubscription().getFilter();
        Delay reconnectDelay = instrumentServiceDef.getReconnectDelay().create();
        TimebaseInstrumentConsumer consumer = new TimebaseInstrumentConsumer(provider, timebase, streamKey, filter, service, clock, currencyMetadataProvider, reconnectDelay);
        IdleStrategy idleStrategy = instrumentServiceDef.getIdleStrategy().create();
        ThreadFactory threadFactory = threadFactories.create("instrument-updater");

        return Optional.of(new InstrumentService(consumer, idleStrategy, threadFactory));
    }

    /**
     * The nested holder class is initialised on first access to LOG, so on a normal start the
     * logger is created after launchEmberServer has configured logging.
     */
    private static final class LogKeeper {
        private static final Log LOG = LogFactory.getLog(EmberApp.class);
    }
}
