/*
 * Static helpers that turn a Typesafe Config tree into the runtime pieces an Ember application
 * wires together at start-up. These include a Timebase connection, instrument and currency
 * metadata, journal readers and writers, pinned thread factories, logging, market data suppliers,
 * order routing, the FIX agent, fees, risk and the set of DMA destinations. Most methods read one
 * config subtree and either build a bean from it through ConfigUtil or pick an implementation by
 * which paths are present. The DXTickDB from createAndOpenTimeBase feeds the snapshot, currency,
 * calendar, type loader and market supplier builders. The ThreadFactories from
 * createThreadFactories feeds logging, pricing, fees and the FIX agent.
 */
package lansaren.ember.app;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigValue;

import lansaren.anvil.journal.JournalLoader;
import lansaren.anvil.journal.JournalWriter;
import lansaren.anvil.journal.image.JournalImage;
import lansaren.anvil.journal.snapshot.JournalSnapshotSelector;
import lansaren.anvil.util.StringUtil;
import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.clock.SystemEpochClock;
import lansaren.anvil.util.clock.SystemEpochCoarseNanoClock;
import lansaren.anvil.util.clock.SystemEpochNanoClock;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.anvil.util.counter.Counter;
import lansaren.anvil.util.counter.CounterFactory;
import lansaren.anvil.util.delay.Delay;
import lansaren.calendar.providers.timebase.TimebaseTradingCalendarProvider;
import lansaren.currency.api.CurrencyMetadataProvider;
import lansaren.currency.timebase.TimebaseCurrencyMetadataProvider;
import lansaren.currency.xml.ResourceFileCurrencyMetadataProvider;
import lansaren.efix.agent.AgentEndpointControl;
import lansaren.efix.agent.AgentFactory;
import lansaren.efix.endpoint.session.Session;
import lansaren.ember.app.fee.ExchangeFeesProviderFactory;
import lansaren.ember.app.price.PricingServiceFactory;
import lansaren.ember.definition.DelayDef;
import lansaren.ember.definition.FixAgentDef;
import lansaren.ember.definition.InstrumentServiceDef;
import lansaren.ember.definition.JournalDef;
import lansaren.ember.journal.EmberJournalVerifier;
import lansaren.ember.journal.reader.EmberBinaryJournalReader;
import lansaren.ember.journal.writer.EmberBinaryJournalWriter;
import lansaren.ember.service.EmptyInstrumentSnapshot;
import lansaren.ember.service.InstrumentSnapshot;
import lansaren.ember.service.algorithm.DMA;
import lansaren.ember.service.algorithm.MarketSupplier;
import lansaren.ember.service.algorithm.impl.CompositeMarketSupplier;
import lansaren.ember.service.algorithm.impl.TimebaseMarketSupplier;
import lansaren.ember.service.algorithm.impl.TimebaseTopicMarketSupplier;
import lansaren.ember.service.engine.EngineInstrumentInfo;
import lansaren.ember.service.engine.EngineSecurityMetadataService;
import lansaren.ember.service.engine.ExtendedInstrumentInfoFactory;
import lansaren.ember.service.engine.router.OrderRouter;
import lansaren.ember.service.engine.router.OrderRouterContext;
import lansaren.ember.service.engine.router.OrderRouterFactory;
import lansaren.ember.service.fees.ExchangeFeesProvider;
import lansaren.ember.service.gateway.clientdb.api.EmptyGatewayClientDatabase;
import lansaren.ember.service.gateway.clientdb.api.GatewayClientDatabase;
import lansaren.ember.service.oms.cache.OrdersCacheSettings;
import lansaren.ember.service.oms.risk.RiskManager;
import lansaren.ember.service.oms.risk.api.DummyRiskManagerContext;
import lansaren.ember.service.oms.risk.api.RiskManagerContext;
import lansaren.ember.service.price.api.PricingService;
import lansaren.ember.service.smd.MockInstrumentSnapshot;
import lansaren.ember.service.smd.TimebaseInstrumentSnapshot;
import lansaren.ember.timebase.util.ParentIgnoringTypeLoader;
import lansaren.ember.util.ConfigUtil;
import lansaren.ember.util.ErrorThrottler;
import lansaren.ember.util.ErrorThrottlerManager;
import lansaren.ember.util.InstrumentMetadataProviderStub;
import lansaren.gflog.Log;
import lansaren.gflog.LogConfig;
import lansaren.gflog.LogConfigFactory;
import lansaren.gflog.LogConfigurator;
import lansaren.gflog.LogDebug;
import lansaren.gflog.LogFactory;
import lansaren.gflog.LogLevel;
import lansaren.gflog.Logger;
import lansaren.gflog.appender.Appender;
import lansaren.gflog.appender.ConsoleAppenderFactory;
import lansaren.gflog.jul.JulBridge;
import lansaren.gflog.layout.TemplateLayoutFactory;
import lansaren.gflog.service.AsyncLogServiceFactory;
import lansaren.gflog.service.LogServiceFactory;
import lansaren.gflog.service.OverflowStrategy;
import lansaren.qsrv.hf.pub.TypeLoader;
import lansaren.qsrv.hf.tickdb.comm.client.TickDBClient;
import lansaren.qsrv.hf.tickdb.pub.DXTickDB;
import lansaren.qsrv.hf.tickdb.pub.DXTickStream;
import lansaren.qsrv.hf.tickdb.pub.RemoteTickDB;
import lansaren.qsrv.hf.tickdb.pub.TickDBFactory;
import lansaren.securitymaster.InstrumentMetadataFactory;
import lansaren.securitymaster.InstrumentMetadataProvider;
import lansaren.thread.affinity.AffinityConfig;
import lansaren.thread.affinity.AffinityLayout;
import lansaren.thread.affinity.CompositeAffinityLayout;
import lansaren.thread.affinity.FallbackAffinityLayout;
import lansaren.thread.affinity.FixedAffinityLayout;
import lansaren.thread.affinity.PinnedThreadFactory;
import lansaren.thread.affinity.WildcardAffinityLayout;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import sun.misc.Unsafe;

public class EmberAppHelper {
    /**
     * File name looked up under EmberAppInfo.HOME_DIR when gflog.config is unset or loading from
     * it fails.
     */
    public static final String  GFLOG_XML = "gflog.xml";

    /**
     * Reads the Unsafe singleton through reflection, then writes null straight into the static
     * logger field of the JDK class IllegalAccessLogger, addressed by its class object and static
     * offset rather than through Field.set. Any exception, for example when that class does not
     * exist on the running JDK, is swallowed and the method has no effect.
     */
    public static void disableJava9UnsafeAccessWarning() {
        try {
            Field theUnsafeField = Unsafe.class.getDeclaredField("theUnsafe");

            theUnsafeField.setAccessible(true);

            Unsafe usf = (Unsafe)theUnsafeField.get(null);
            Class<?> cls = Class.forName("jdk.internal.module.IllegalAccessLogger");
            Field loggerField = cls.getDeclaredField("logger");
            long offset = usf.staticFieldOffset(loggerField);

            usf.putObjectVolatile(cls, offset, null);
        } catch (Exception e) {
            // ignore it
        }
    }

    /**
     * The factory class comes from the "pricing" config section and receives the Timebase, the
     * instrument snapshot and the thread factories; the result may be null.
     */
    @Nullable
    public static PricingService createPricingService(Config config, DXTickDB timebase, InstrumentSnapshot snapshot, ThreadFactories threadFactories)
    {
        PricingServiceFactory factory = ConfigUtil.createCustomFactory(config, "pricing", PricingServiceFactory.class);
        return factory.create(timebase, snapshot, threadFactories);
    }

    /**
     * Opens a read-only Timebase only for the duration of loading: try-with-resources closes it
     * before returning, so the snapshot is fully drained into the service inside the block. If the
     * timebase config yields null, closing is skipped and the snapshot is the empty one, giving a
     * service with no instruments. The service is built with null in place of prices and sized by
     * the snapshot's instrument count; forEach hands each instrument to it.
     */
    public static EngineSecurityMetadataService createSmdWithoutPrices(Config config, String appName)
    {
        try(DXTickDB timebase = createAndOpenTimeBase(config, true, appName)) {
            InstrumentSnapshot instrumentSnapshot = createInstrumentSnapshot(config, timebase, createCurrencyMetadataProvider(config, timebase));

            EngineSecurityMetadataService result = new EngineSecurityMetadataService(null, instrumentSnapshot.size());

            instrumentSnapshot.forEach(result);

            return result;
        }
    }

    /**
     * Convenience overload that picks the currency metadata source by what the Timebase contains.
     */
    public static InstrumentSnapshot createInstrumentSnapshot(Config config, DXTickDB timebase)
    {
        return createInstrumentSnapshot(config, timebase, createCurrencyMetadataProvider(config, timebase));
    }

    /**
     * Checks run in a fixed order: the latency.test system property, read by Boolean.getBoolean as
     * "true" ignoring case, wins even when a Timebase is present; a null Timebase then yields the
     * shared empty snapshot; only otherwise is the "instruments" bean read for its stream and QQL
     * filter.
     */
    public static InstrumentSnapshot          createInstrumentSnapshot(Config config, DXTickDB timebase, CurrencyMetadataProvider currencyMetadataProvider)
    {
        if (Boolean.getBoolean("latency.test")) {
            return MockInstrumentSnapshot.createDefault();
        }

        if (timebase == null) {
            return EmptyInstrumentSnapshot.INSTANCE;
        }

        InstrumentServiceDef definition =
            ConfigUtil.createBean(config, "instruments", InstrumentServiceDef.class);

        String stream = definition.getSubscription().getStream();
        String qqlFilter = definition.getSubscription().getFilter();

        Predicate<CharSequence> instrumentFilter = symbol -> true;// todo impl

        return new TimebaseInstrumentSnapshot(timebase, stream, qqlFilter, instrumentFilter, currencyMetadataProvider);
    }

    /**
     * Builds the client database through the custom factory under "gateways.clientdb", passing a
     * new EmptyGatewayClientDatabase as the default argument.
     */
    public static GatewayClientDatabase createGatewayClientDatabase(Config config) {
        return ConfigUtil.createByCustomFactory(config, "gateways.clientdb",
            GatewayClientDatabase.class, null, new EmptyGatewayClientDatabase());
    }

    /**
     * The application name is set on TickDBFactory before the instance is created. The instance
     * comes from the "timebase" section with null as the default, and a null result is returned
     * without any open attempt.
     */
    public static DXTickDB          createAndOpenTimeBase(Config config, boolean readonly, String application) {
        TickDBFactory.setApplicationName(application);

        DXTickDB                result =
            ConfigUtil.createByCustomFactory(
                config, "timebase", DXTickDB.class, null, null);

        // Only the TickDBClient implementation gets the affinity layout; other DXTickDB types keep
        // their own thread setup.
        if (result instanceof TickDBClient) {
            getTimebaseAffinityLayout(config).ifPresent(affinityLayout ->
                ((TickDBClient) result).setAffinityConfig(new AffinityConfig(affinityLayout)));
        }

        if (result != null) {
            // Retries open once per second until it succeeds, so this call does not return while
            // the Timebase stays unreachable; every Throwable, Errors included, is caught and
            // retried.
            for (boolean connected = false; !connected; ) {
                try {
                    result.open(readonly);
                    connected = true;
                } catch (Throwable e) {
                    // A throwable without a message is logged whole so the warning still shows its
                    // type.
                    if (e.getMessage() == null) {
                        LogKeeper.LOG.warn("Can't connect to Timebase (will retry...): %s").with(e);
                    } else {
                        LogKeeper.LOG.warn("Can't connect to Timebase (will retry...): %s").with(e.getMessage());
                    }

                    LockSupport.parkNanos(TimeUnit.SECONDS.toNanos(1));
                }
            }
        }

        return result;
    }

    /**
     * Uses the same "journal" definition as createJournalWriter plus the storage warn and error
     * thresholds; the creation time passed in is the wall-clock millis at the moment of the call.
     */
    public static JournalImage     createJournalImage(Config config) {
        JournalDef definition = createJournalDefinition(config);

        return
            new JournalImage(
                definition.getDirectory(),
                EmberAppInfo.JOURNAL_VERSION,
                definition.getSegmentCount(),
                definition.getSegmentSize(),
                definition.getPartitionSize(),
                System.currentTimeMillis(),
                definition.isChecksum(),
                definition.getStorageThresholdWarn(),
                definition.getStorageThresholdError());
    }

    public static JournalWriter     createJournalWriter(Config config) {
        JournalDef definition = createJournalDefinition(config);

        return
            new JournalWriter(
                definition.getDirectory(),
                EmberAppInfo.JOURNAL_VERSION,
                definition.getSegmentCount(),
                definition.getSegmentSize(),
                definition.getPartitionSize(),
                System.currentTimeMillis(),
                definition.isChecksum());
    }

    /**
     * Wraps the raw journal writer built from the "journal" section into the Ember binary message
     * writer.
     */
    public static EmberBinaryJournalWriter createObjectJournalWriter(Config config) {
        return new EmberBinaryJournalWriter(createJournalWriter(config));
    }

    /**
     * Defaults to not allowing concurrent reads.
     */
    public static JournalLoader     createJournalLoader(Config config, JournalSnapshotSelector selector) {
        return createJournalLoader(config, selector, false);
    }

    /**
     * The loader opens the configured directory at the snapshot chosen by the selector and is run
     * through EmberJournalVerifier.verify before it is handed out.
     */
    public static JournalLoader     createJournalLoader(Config config, JournalSnapshotSelector selector, boolean allowConcurrentRead) {
        JournalDef definition = createJournalDefinition(config);

        JournalLoader result = new JournalLoader(definition.getDirectory(), selector, allowConcurrentRead);

        EmberJournalVerifier.verify(result);

        return result;
    }
    
    /**
     * Each call builds a fresh bean from the "journal" section, so every journal method above
     * parses config on its own.
     */
    public static JournalDef        createJournalDefinition(Config config) {
         return ConfigUtil.createBean(config, "journal", JournalDef.class);
    }

    /**
     * Variant that starts loading at an explicit journal position instead of a snapshot chosen by
     * a selector; it is verified the same way.
     */
    public static JournalLoader createJournalLoader(Config config, long position) {
        JournalDef definition = createJournalDefinition(config);

        JournalLoader result = new JournalLoader(definition.getDirectory(), position);

        EmberJournalVerifier.verify(result);

        return result;
    }

    public static EmberBinaryJournalReader createObjectJournalReader(Config config) {
        return createObjectJournalReader(config, false);
    }

    /**
     * Reads from the earliest snapshot, wrapping the loader in the Ember binary message reader.
     */
    public static EmberBinaryJournalReader createObjectJournalReader(Config config, boolean allowConcurrentRead) {
        return new EmberBinaryJournalReader(createJournalLoader(config, JournalSnapshotSelector.earliest(), allowConcurrentRead));
    }

    /**
     * Three outcomes: an empty "affinity" section gives Optional.empty so the client keeps its
     * defaults; a non-empty section without "timebase-client" gives NO_LAYOUT; otherwise the
     * listed CPU ids form a fixed mask, e.g. [2, 3] sets bits 2 and 3. getConfig throws if
     * "affinity" is absent, so the section must exist.
     */
    private static Optional<AffinityLayout> getTimebaseAffinityLayout(final Config config) {
        AffinityLayout affinityLayout = null;
        if (!config.getConfig("affinity").isEmpty()) {
            affinityLayout = AffinityLayout.NO_LAYOUT;
            if (config.hasPath("affinity.timebase-client")) {
                final List<Integer> value = config.getIntList("affinity.timebase-client");
                final BitSet mask = toBitSet(value);
                affinityLayout = new FixedAffinityLayout(mask);
            }
        }

        return Optional.ofNullable(affinityLayout);
    }

    /**
     * With a non-empty "affinity" section, one layout is built up front and shared, and each
     * factory pins its threads by the thread name it is created with; otherwise the default
     * factories are used.
     */
    public static ThreadFactories   createThreadFactories(Config config) {
        final boolean useAffinity = !config.getConfig("affinity").isEmpty();
        if (useAffinity) {
            final AffinityLayout affinity = createAffinityLayout(config);
            return name -> new PinnedThreadFactory(name, affinity);
        }
        return ThreadFactories.DEFAULT;
    }
    
    /**
     * Every key under "affinity" except "default" becomes a wildcard layout from a thread name
     * pattern to a CPU mask, added in entry order; "timebase-client" is included like any other
     * key. If "default" is present, the composite is wrapped so threads matching no pattern get
     * that fallback mask.
     */
    private static AffinityLayout   createAffinityLayout(Config config) {
        final CompositeAffinityLayout    affinity = new CompositeAffinityLayout();

        config = config.getConfig("affinity");

        for (Map.Entry<String, ConfigValue> entry: config.entrySet()) {
            final String    key = entry.getKey();

            if (key.equals("default")) {
                continue;
            }

            // entrySet returns path expressions, in which keys with special characters such as '*'
            // come back quoted. The raw key is used for the lookup, and only the unquoted form is
            // used as the thread pattern.
            final List<Integer> value = config.getIntList(key);
            final String        thread = StringUtil.unquote(key);
            final BitSet        mask = toBitSet(value);
            final WildcardAffinityLayout layout = new WildcardAffinityLayout(thread, mask);
            
            affinity.addLayout(layout);
        }

        BitSet      fallback = null;

        if (config.hasPath("default")) {
            final List<Integer> mask = config.getIntList("default");
            fallback = toBitSet(mask);
        }

        return (fallback == null) ? affinity : new FallbackAffinityLayout(affinity, fallback);
    }


    /**
     * The Spring Boot logging system property is set to "none" so Spring Boot does not install its
     * own logging, and java.util.logging is bridged into GFLog before the configuration is
     * applied.
     */
    public static void              configureLogging(String appName, ThreadFactories threadFactories, CounterFactory counterFactory) {
        System.setProperty("org.springframework.boot.logging.LoggingSystem", "none");
        JulBridge.install();

        LogConfig config = getLogConfig(appName, threadFactories, counterFactory);

        LogConfigurator.configure(config);
    }

    /**
     * A loaded file config is preferred and the console config is the fallback. conclude() runs
     * before the service is read so the service is settled. An async service gets a "logger"
     * thread, pinned like other threads, and a counter of failed queue offers. The coarse clock is
     * set only when no clock was configured, so the console config keeps its precise nanosecond
     * clock.
     */
    private static LogConfig        getLogConfig(
            String appName, ThreadFactories threadFactories, CounterFactory counterFactory)
    {
        LogConfig config = loadLogConfig(appName);
        if (config == null) {
            config = createConsoleLogConfig();
        }

        config.conclude();

        LogServiceFactory service = config.getService();
        if (service instanceof AsyncLogServiceFactory) {
            AsyncLogServiceFactory  asyncService = (AsyncLogServiceFactory) service;

            ThreadFactory   threadFactory = threadFactories.create("logger");
            Counter         failedOfferCounter = counterFactory.newCounter("Log.QueueFailedOffers");

            asyncService.setThreadFactory(threadFactory);
            asyncService.setFailedOffersCounter(failedOfferCounter::increment);
        }

        if (service.getClock() == null) {
            service.setClock(SystemEpochCoarseNanoClock.INSTANCE::nanoTime);
        }

        return config;
    }

    private static LogConfig        loadLogConfig(String appName) {
        LogConfig config = null;
        Properties substitution = System.getProperties();

        // Substitution is the live system properties object, so this also sets app.name as a
        // process-wide system property, available to ${app.name} in the config.
        substitution.put("app.name", appName);

        // The gflog.config location is tried first, then gflog.xml under the Ember home directory.
        // Failures go to LogDebug because logging is not configured yet, and a null result makes
        // the caller fall back to the console config.
        if (LogConfigFactory.CONFIG != null) {
            try {
                config = LogConfigFactory.load(LogConfigFactory.CONFIG, substitution);
            } catch (Throwable e) {
                LogDebug.warn("Can't load GFLog config from gflog.config (" + LogConfigFactory.CONFIG + "): " + e.getMessage());
            }
        }

        if (config == null) {
            final File configFile = new File(EmberAppInfo.HOME_DIR, GFLOG_XML);
            try {
                if (configFile.exists()) {
                    config = LogConfigFactory.load(configFile, substitution);
                }
            } catch (Throwable e) {
                LogDebug.warn("Can't load GFLog config from ember.home (" + configFile + "): " + e.getMessage());
            }
        }

        return config;
    }

    /**
     * Console config: an async service that discards messages when its queue overflows, a layout
     * printing nanosecond timestamp, level, thread and message, and a single INFO logger on that
     * console appender.
     */
    private static LogConfig        createConsoleLogConfig() {
        LogConfig config = new LogConfig();

        AsyncLogServiceFactory logServiceFactory = new AsyncLogServiceFactory();
        logServiceFactory.setOverflowStrategy(OverflowStrategy.DISCARD);
        logServiceFactory.setClock(SystemEpochNanoClock.INSTANCE::nanoTime);

        TemplateLayoutFactory   templateFactory = new TemplateLayoutFactory();
        templateFactory.setTemplate("%d{yyyy-MM-dd HH:mm:ss.SSSSSSSSS} %p [%t] %m%n");

        ConsoleAppenderFactory appenderFactory = new ConsoleAppenderFactory();
        appenderFactory.setLayout(templateFactory.create());

        Appender appender = appenderFactory.create();

        Logger logger = new Logger(LogLevel.INFO, appender);

        config.setService(logServiceFactory);
        config.addAppender(appender);
        config.addLogger(logger);

        return config;
    }

    /**
     * Each integer becomes one set bit: [0, 2, 5] gives bits 0, 2 and 5, a repeated id sets the
     * same bit again, and BitSet.set throws on a negative id.
     */
    private static BitSet toBitSet(List<Integer> list) {
        final BitSet mask = new BitSet();
        list.forEach(mask::set);
        return mask;
    }

    /**
     * Parses a HOCON size such as "64M" into 67108864 bytes and narrows the long to int.
     */
    public static int               getMemorySize(Config config, String name) {
        return (int)config.getMemorySize(name).toBytes();
    }

    /**
     * Returns null unless the "exchangeCalendar.stream" key is set, a Timebase is given and that
     * stream exists in it.
     */
    public static TimebaseTradingCalendarProvider getTimebaseTradingCalendarProvider(Config config, DXTickDB timebase) {
        String exchangeCalendarStreamKey = ConfigUtil.getString(config, "exchangeCalendar.stream");
        TimebaseTradingCalendarProvider calendarProvider = null;

        if (exchangeCalendarStreamKey != null && timebase != null) {
            DXTickStream stream = timebase.getStream(exchangeCalendarStreamKey);
            if (stream != null) {
                calendarProvider = new TimebaseTradingCalendarProvider(stream);
            }
        }

        return calendarProvider;
    }

    /**
     * The custom type loader under "subscription.typeLoader" is used only when a Timebase exists
     * and a "subscription" section is present; ParentIgnoringTypeLoader is both the default for
     * that factory and the result in every other case.
     */
    public static TypeLoader createAlgorithmTypeLoader(Config config, DXTickDB timebase) {
        final TypeLoader subscriptionTypeLoader;
        if (timebase != null && config.hasPath("subscription")) {
            subscriptionTypeLoader = ConfigUtil.createByCustomFactory(
                config, "subscription.typeLoader", TypeLoader.class, null, ParentIgnoringTypeLoader.INSTANCE);
        } else {
            subscriptionTypeLoader = ParentIgnoringTypeLoader.INSTANCE;
        }
        return subscriptionTypeLoader;
    }

    /**
     * "subscription" takes precedence over "topic"/"topics"; without a Timebase or any of these
     * paths the result is null. "subscription.streams" is required, symbols and types are null
     * when absent, and allInstruments defaults to false.
     */
    public static MarketSupplier    createMarketSupplier(
        Config config, DXTickDB timebase, InstrumentSnapshot instrumentSnapshot, TypeLoader typeLoader,
        ErrorThrottlerManager errorThrottlerManager) {
        ErrorThrottler errorThrottler = new ErrorThrottler(errorThrottlerManager);
        MarketSupplier supplier = null;

        if ( timebase != null && config.hasPath("subscription")) {
            Delay reconnectDelay = ConfigUtil.createBySpecifiedFactory(config, "reconnectDelay", DelayDef.class);
            List<String> streams = config.getStringList("subscription.streams");
            List<String> symbols = config.hasPath("subscription.symbols") ? config.getStringList("subscription.symbols") : null;
            List<String> types = config.hasPath("subscription.types") ? config.getStringList("subscription.types") : null;
            boolean subscribeToAllInstruments = config.hasPath("subscription.allInstruments") ? config.getBoolean("subscription.allInstruments") : false;

            supplier = new TimebaseMarketSupplier(
                timebase,
                streams,
                symbols,
                types,
                subscribeToAllInstruments,
                typeLoader,
                SystemEpochClock.INSTANCE,
                reconnectDelay,
                    errorThrottler);
        } else if (timebase != null && (config.hasPath("topic") || config.hasPath("topics"))) {
            // The topic path casts the Timebase to RemoteTickDB, so it needs a remote connection;
            // any other DXTickDB makes the cast throw ClassCastException.
            supplier = createTopicMarketSupplier(config, (RemoteTickDB) timebase, typeLoader, errorThrottler);
        }

        return supplier;
    }

    /**
     * Topics are merged in a LinkedHashSet, keeping insertion order and dropping duplicates, with
     * the deprecated "topic" added first. For example, topic = "a" with topics = ["a", "b"] gives
     * {a, b} and a composite of two suppliers. One topic yields a single supplier and an empty set
     * yields null.
     */
    private static MarketSupplier createTopicMarketSupplier(
        Config config, RemoteTickDB timebase, TypeLoader typeLoader,
        ErrorThrottler errorThrottler
    ) {
        LinkedHashSet<String> topics = new LinkedHashSet<>();
        if (config.hasPath("topic")) {
            topics.add(config.getString("topic"));
            LogKeeper.LOG.warn("Algorithm definition contains deprecated property \"topic\" " +
                    "which will be removed (use topics = ['topic1', 'topic2'] instead) at path: %s")
                    .with(config.getValue("topic").origin().description());
        }
        if (config.hasPath("topics")) {
            topics.addAll(config.getStringList("topics"));
        }

        if (topics.size() == 1) {
            String topic = topics.iterator().next();

            Delay reconnectDelay = ConfigUtil.createBySpecifiedFactory(config, "reconnectDelay", DelayDef.class);
            return new TimebaseTopicMarketSupplier(timebase, topic, SystemEpochClock.INSTANCE, reconnectDelay,
                    typeLoader, errorThrottler);
        } else if (topics.size() > 1) {
            // The reconnect-delay factory is called once per topic, so each supplier gets its own
            // Delay object from that call instead of all sharing one.
            Supplier<Delay> reconnectDelay = () -> ConfigUtil.createBySpecifiedFactory(config, "reconnectDelay", DelayDef.class);
            MarketSupplier[] suppliers = topics.stream()
                .map(topic -> new TimebaseTopicMarketSupplier(
                    timebase, topic, SystemEpochClock.INSTANCE, reconnectDelay.get(), typeLoader, errorThrottler))
                .toArray(MarketSupplier[]::new);

            return new CompositeMarketSupplier(suppliers);
        }
        return null;
    }

    /**
     * Order cache settings are a bean built from the "engine.cache" section.
     */
    public static OrdersCacheSettings     createOrderCacheSettings(Config config) {
        return ConfigUtil.createBean(config, "engine.cache", OrdersCacheSettings.class);
    }

    /**
     * The router factory class comes from "engine.router" and receives the algorithm and connector
     * names as its context.
     */
    public static OrderRouter       createOrderRouter(Config config) {
        OrderRouterContext context = createRouterContext(config);

        Config engineConfig = config.getConfig("engine");

        OrderRouterFactory factory = ConfigUtil.createCustomFactory(engineConfig, "router", OrderRouterFactory.class);

        return factory.create(context);
    }

    /**
     * The top-level keys of "algorithms" and "connectors" become the destination name arrays; both
     * sections must exist, or getConfig throws.
     */
    public static OrderRouterContext       createRouterContext(Config config) {
        Set<String> algorithms = config.getConfig("algorithms").root().keySet();
        Config      connectorsConfig = config.getConfig("connectors");
        Set<String> connectors = new HashSet<>(connectorsConfig.root().keySet());

        return new OrderRouterContext(
            algorithms.toArray(new String[algorithms.size()]),
            connectors.toArray(new String[connectors.size()])
        );
    }

    /**
     * True when "gateways.trade" or "gateways.marketdata" exists and has at least one key.
     */
    public static boolean hasGateways(Config config) {
        return (config.hasPath("gateways.trade") && !config.getConfig("gateways.trade").root().keySet().isEmpty()) ||
                (config.hasPath("gateways.marketdata") && !config.getConfig("gateways.marketdata").root().keySet().isEmpty());
    }

    /**
     * Returns true as soon as one connector is a FIX connector; with no connectors the result is
     * false.
     */
    public static boolean hasFixConnectors(Config config) {
        Config  connectorsConfig = config.getConfig("connectors");

        for (String connectorKey : connectorsConfig.root().keySet()) {
            Config connectorConfig = connectorsConfig.getConfig(connectorKey);

            if (isFixConnector(connectorConfig)) {
                return true;
            }
        }

        return false;
    }

    /**
     * A FIX agent needs both a "fix.agent" section and something to serve: a gateway or a FIX
     * connector.
     */
    public static boolean hasFixAgent(Config config) {
        return (config.hasPath("fix.agent") && (hasGateways(config)
                || hasFixConnectors(config)));
    }


    /**
     * Returns null when there is no agent control or the connector is not FIX. Otherwise each
     * object passed in must be a Session, which is registered as an agent endpoint; anything else
     * throws IllegalStateException.
     */
    public static Consumer<Object>      createFixAgentControl(Config connectorConfig, AgentEndpointControl control) {
        return (control == null || !isFixConnector(connectorConfig)) ? null : o -> {
            if (!(o instanceof Session)) {
                throw new IllegalStateException("Only an instance of " + Session.class + " class is supported");
            }

            Session session = (Session) o;
            control.addEndpoint(session);
        };
    }

    /**
     * Host, port and idle strategy come from the "fix.agent" bean, and the agent runs on a
     * "fix-agent" thread; when hasFixAgent is false the result is null.
     */
    public static AgentFactory         createFixAgentFactory(Config config, ThreadFactories threadFactories) {
        if (hasFixAgent(config)) {
            FixAgentDef def = ConfigUtil.createBean(config, "fix.agent", FixAgentDef.class);
            AgentFactory factory = new AgentFactory(def.getHost(), def.getPort());
            factory.setThreadFactory(threadFactories.create("fix-agent"));
            factory.setIdleStrategy(def.getIdleStrategy().create());
            return factory;
        } else {
            return null;
        }
    }

    /**
     * The fee provider factory comes from "feeSchedule" and gets a thread named
     * "trade-volume-calc" for its calculations.
     */
    public static ExchangeFeesProvider                              createFeeScheduleProvider(
        Config config, DXTickDB timebase, ThreadFactories threadFactories
    ) {
        ExchangeFeesProviderFactory exchangeFeesProviderFactory =  ConfigUtil.createCustomFactory(
            config, "feeSchedule", ExchangeFeesProviderFactory.class);

        return exchangeFeesProviderFactory.create(timebase, threadFactories.create("trade-volume-calc"));
    }

    /**
     * The presence of settings.stateFile is the only FIX marker; hasPathOrNull also counts a key
     * explicitly set to null.
     */
    private static boolean          isFixConnector(Config connectorConfig) {
        return connectorConfig.hasPathOrNull("settings.stateFile");
    }

    /**
     * When instruments.useCentralSMD is true, system properties choosing the persistent caching
     * provider factory and its cache directory (workdir plus "smd", e.g. "work" gives "work/smd")
     * are set before createProvider runs. Otherwise a stub provider is returned.
     */
    public static InstrumentMetadataProvider   createInstrumentMetadataProvider(Config config, ThreadFactories threadFactories) {
        if (config.hasPath("instruments.useCentralSMD") && config.getBoolean("instruments.useCentralSMD")) {
            System.setProperty("lansaren.securitymaster.InstrumentMetadataProviderFactory",
                "lansaren.securitymaster.PersistentCachingMetadataProviderFactory");
            System.setProperty("lansaren.securitymaster.cache.path", Paths.get(config.getString("workdir"), "smd").toString());
            return InstrumentMetadataFactory.createProvider(threadFactories.create("CentralSMD"));
        }

        return new InstrumentMetadataProviderStub();
    }

    /**
     * The config argument is not read; the choice depends only on the Timebase.
     */
    public static CurrencyMetadataProvider      createCurrencyMetadataProvider(Config config, DXTickDB timebase) {
        return createCurrencyMetadataProvider(timebase);
    }

    public static CurrencyMetadataProvider      createCurrencyMetadataProvider(DXTickDB timebase) {
        // A "currencies" stream in Timebase selects Timebase as the source; with no Timebase or no
        // such stream, the bundled resource file is used.
        if (timebase != null && timebase.getStream("currencies") != null) {
            LogKeeper.LOG.info("Using Timebase as a source of Currency Metadata");
            return new TimebaseCurrencyMetadataProvider(timebase);
        } else {
            LogKeeper.LOG.info("Using CurrencyCodes.xml as a source of Currency Metadata");
            return new ResourceFileCurrencyMetadataProvider();
        }
    }

    /**
     * The default factory gets null as its second argument and a dummy context around the pricing
     * service, and onInit runs before the manager is returned.
     */
    public static RiskManager       createRiskManager(Config config, PricingService pricingService) {
        final DefaultRiskManagerFactory riskManagerFactory = new DefaultRiskManagerFactory(config, null);
        final RiskManagerContext riskManagerContext = new DummyRiskManagerContext(pricingService);
        final RiskManager riskManager = riskManagerFactory.create(riskManagerContext);
        riskManager.onInit();
        return riskManager;
    }

    /**
     * Returns null when "engine.instrumentInfoFactory" is absent.
     */
    public static ExtendedInstrumentInfoFactory<? extends EngineInstrumentInfo>    createInstrumentInfoFactory(Config config) {
        return config.hasPath("engine.instrumentInfoFactory") ?
            ConfigUtil.createCustomFactory(config, "engine.instrumentInfoFactory", lansaren.ember.service.engine.ExtendedInstrumentInfoFactory.class) :
            null;
    }


    public static DmaDestinationSet              createDmaDestinationSet(Config config) {
        // include all connectors and DMA algorithms into DMA set
        final Config     connectorsConfig = config.getConfig("connectors");
        final List<String> dmaDestinations = new ArrayList<>(connectorsConfig.root().keySet());
        final Config     algorithmsConfig = config.getConfig("algorithms");

        for (String algorithmId : algorithmsConfig.root().keySet()) {
            final Config algorithmConfig = algorithmsConfig.getConfig(algorithmId);
            try {
                if (ConfigUtil.getClass(algorithmConfig, "factory").isAnnotationPresent(DMA.class)) {
                    dmaDestinations.add(algorithmId);
                }
            } catch (Exception e) {
                LogKeeper.LOG.info("Class of algorithm %s cannot be loaded, classifying as non-DMA algorithm").with(algorithmId);
            }
        }

        LogKeeper.LOG.info("DMA destinations: %s").with(dmaDestinations.toString());

        // Names are stored as AlphanumericCodec longs, so callers must pass destinations in the
        // same encoding; the returned lambda scans this primitive array linearly for an equal
        // value.
        final long[] dmaDestinationsArray = new long[dmaDestinations.size()];
        for (int i = 0; i < dmaDestinations.size(); ++i) {
            dmaDestinationsArray[i] = AlphanumericCodec.encode(dmaDestinations.get(i));
        }

        return destinationId -> {
            for (int i = 0; i < dmaDestinationsArray.length; ++i) {
                if (dmaDestinationsArray[i] == destinationId) {
                    return true;
                }
            }
            return false;
        };
    }

    /**
     * The destination argument is an alphanumeric-encoded long, compared for exact equality with
     * the encoded names.
     */
    public interface DmaDestinationSet {
        boolean isDMA(@Alphanumeric long destination);
    }

    /**
     * Holder class, so the Log is created the first time LOG is used rather than when
     * EmberAppHelper itself is initialized.
     */
    private static final class LogKeeper {
        private static final Log    LOG = LogFactory.getLog(EmberAppHelper.class);
    }
}
