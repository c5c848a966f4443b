/*
 * Turns the "aeron" configuration into a launched Aeron media driver and a connected Aeron client.
 * An AeronDef holds a DriverDef and a ClientDef: createDriver copies the driver settings into a
 * MediaDriver.Context, and createClient copies the client settings plus the driver's directory
 * into an Aeron.Context. Numeric settings are copied only when positive, so a zero keeps Aeron's
 * own default. Every thread is built through ThreadFactories and renames itself on start, using
 * reflection on Thread's private runnable field. Every idle strategy is an anvil strategy adapted
 * to Agrona's interface.
 */
package lansaren.ember.definition;

import com.typesafe.config.Config;

import lansaren.anvil.util.LangUtil;
import lansaren.anvil.util.annotation.Duration;
import lansaren.anvil.util.annotation.Optional;
import lansaren.anvil.util.annotation.Required;
import lansaren.ember.app.ThreadFactories;
import lansaren.ember.bus.client.aeron.DefaultErrorHandler;
import lansaren.ember.util.ConfigUtil;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;

import io.aeron.Aeron;
import io.aeron.driver.MediaDriver;
import io.aeron.driver.ThreadingMode;

import java.lang.reflect.Field;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.agrona.concurrent.IdleStrategy;

public class AeronDef {

    private static final Log LOG = LogFactory.getLog(AeronDef.class);
    /**
     * Reflective handle on java.lang.Thread's private "target" field, the Runnable that Thread.run
     * invokes. It is resolved once at class load, and createThreadFactory reads and overwrites it
     * for each new thread.
     */
    private static final Field TARGET_FIELD_OF_THREAD;

    static {
        try {
            // The field is looked up by name, and setAccessible lets this class read and write it.
            // If the field does not exist, the NoSuchFieldException is rethrown unchecked and
            // loading AeronDef fails.
            Field field = Thread.class.getDeclaredField("target");
            field.setAccessible(true);
            TARGET_FIELD_OF_THREAD = field;
        } catch (NoSuchFieldException e) {
            throw LangUtil.rethrowUnchecked(e);
        }
    }

    /**
     * Read by createDriver, and by createClient for the directory, so it must be set even when
     * only a client is created.
     */
    private DriverDef driver;
    /**
     * Read only by createClient.
     */
    private ClientDef client;

    public DriverDef getDriver() {
        return driver;
    }

    public void setDriver(DriverDef driver) {
        this.driver = driver;
    }

    public ClientDef getClient() {
        return client;
    }

    public void setClient(ClientDef client) {
        this.client = client;
    }

    /**
     * Launches a driver only when the config says it is not embedded; with embedded = true it
     * throws IllegalArgumentException instead.
     */
    public MediaDriver createSeparateDriver(ThreadFactories threadFactories) {
        if (driver.isEmbedded())
            throw new IllegalArgumentException("Aeron Driver is embedded. Make sure that you use \"aeron.driver.embedded = false\" in ember.conf");

        return createDriver(threadFactories);
    }

    /**
     * Returns a launched driver when embedded is true and null otherwise, so for one config at
     * most one of the two public methods yields a driver.
     */
    public MediaDriver createEmbeddedDriver(ThreadFactories threadFactories) {
        return driver.isEmbedded() ? createDriver(threadFactories) : null;
    }

    /**
     * Builds the context step by step and then launches it. The returned MediaDriver is
     * AutoCloseable, and closing it is left to the caller.
     */
    private MediaDriver createDriver(ThreadFactories threadFactories) {
        MediaDriver.Context context = new MediaDriver.Context();
        // Driver errors go to the shared DefaultErrorHandler instance, the same one createClient
        // installs.
        context.errorHandler(DefaultErrorHandler.INSTANCE);
        // Term buffer files are allocated in full rather than as sparse files.
        context.termBufferSparseFile(false);

        // A null directory leaves Aeron's default directory name in place.
        if (driver.hasDirectory())
            context.aeronDirectoryName(driver.getDirectory());

        // These two booleans are always applied, unlike the numeric settings below.
        context.dirDeleteOnStart(driver.isDeleteDirectoryOnStart());
        context.warnIfDirectoryExists(driver.isWarnIfDirectoryExists());

        // Each numeric setting below is applied only when its has* check sees a value above zero.
        // For example, driverTimeout = 0 keeps Aeron's default, while 10000 sets 10000 ms.
        if (driver.hasDriverTimeout())
            context.driverTimeoutMs(driver.getDriverTimeout());

        // This timeout and the publication unblock timeout are held in nanoseconds, their
        // @Duration unit, to match these ...Ns setters.
        if (driver.hasClientLivenessTimeout())
            context.clientLivenessTimeoutNs(driver.getClientLivenessTimeout());

        if (driver.hasPublicationUnblockTimeout())
            context.publicationUnblockTimeoutNs(driver.getPublicationUnblockTimeout());

        if (driver.hasIpcTermBufferLength())
            context.ipcTermBufferLength(driver.getIpcTermBufferLength());

        if (driver.hasTermBufferLength())
            context.publicationTermBufferLength(driver.getTermBufferLength());

        if (driver.hasMtuLength())
            context.mtuLength(driver.getMtuLength());

        if (driver.hasIpcMtuLength())
            context.ipcMtuLength(driver.getIpcMtuLength());

        if (driver.hasInitialWindowLength())
            context.initialWindowLength(driver.getInitialWindowLength());

        // The threading mode is applied with no positive-value check.
        context.threadingMode(driver.getThreadingMode());

        // All five factories are registered whatever the threading mode, and the driver uses those
        // its mode needs. Each name is what the thread renames itself to when it starts.
        context.senderThreadFactory(createThreadFactory("aeron-driver-sender", threadFactories));
        context.receiverThreadFactory(createThreadFactory("aeron-driver-receiver", threadFactories));
        context.conductorThreadFactory(createThreadFactory("aeron-driver-conductor", threadFactories));
        context.sharedNetworkThreadFactory(createThreadFactory("aeron-driver-shared-network", threadFactories));
        context.sharedThreadFactory(createThreadFactory("aeron-driver-shared", threadFactories));

        // Each loop gets its own IdleStrategyDef, so the sender, receiver, conductor, shared and
        // shared-network loops can back off differently.
        context.senderIdleStrategy(createIdleStrategy(driver.getSenderIdleStrategy()));
        context.receiverIdleStrategy(createIdleStrategy(driver.getReceiverIdleStrategy()));
        context.conductorIdleStrategy(createIdleStrategy(driver.getConductorIdleStrategy()));
        context.sharedIdleStrategy(createIdleStrategy(driver.getSharedIdleStrategy()));
        context.sharedNetworkIdleStrategy(createIdleStrategy(driver.getSharedNetworkIdleStrategy()));

        return MediaDriver.launch(context);
    }

    /**
     * The directory comes from the driver section, not the client section, so the driver section
     * must be present here too.
     */
    public Aeron createClient(ThreadFactories threadFactories) {
        Aeron.Context context = new Aeron.Context();
        context.errorHandler(DefaultErrorHandler.INSTANCE);

        // This is the same check as in createDriver, so an embedded driver and this client use the
        // same directory when one is set.
        if (driver.hasDirectory())
            context.aeronDirectoryName(driver.getDirectory());

        // The client driver timeout is in milliseconds and, like the driver settings, is applied
        // only when above zero.
        if (client.hasDriverTimeout())
            context.driverTimeoutMs(client.getDriverTimeout());

        // The client has one thread factory, for its conductor thread.
        context.threadFactory(createThreadFactory("aeron-client-conductor", threadFactories));

        context.idleStrategy(createIdleStrategy(client.getIdleStrategy()));

        LOG.info("Connecting to Aeron");
        // Connects to a driver already running on that directory; the caller owns the returned
        // Aeron.
        return Aeron.connect(context);
    }

    /**
     * Binds the config's "aeron" path to a new AeronDef through ConfigUtil.createBean.
     */
    public static AeronDef create(Config config) {
        return ConfigUtil.createBean(config, "aeron", AeronDef.class);
    }

    public static AeronDef createOptional(Config config) {
        // An absent "aeron" path yields null rather than an error, so callers must null-check.
        return config.hasPath("aeron") ? create(config) : null;
    }

    /**
     * Each numeric field here has a has* method that is true only above zero, which createDriver
     * uses to decide whether to override Aeron's default.
     */
    public static class DriverDef {

        @Required
        private boolean embedded;

        /**
         * May stay null; hasDirectory reports this, and both createDriver and createClient then
         * skip the directory.
         */
        @Optional
        private String directory;

        @Required
        private boolean warnIfDirectoryExists;

        @Required
        private boolean deleteDirectoryOnStart;

        /**
         * The millisecond unit here matches driverTimeoutMs, while the two timeouts below are in
         * nanoseconds.
         */
        @Duration(timeUnit = TimeUnit.MILLISECONDS)
        @Required
        private long driverTimeout;

        @Duration(timeUnit = TimeUnit.NANOSECONDS)
        @Required
        private long clientLivenessTimeout;

        @Duration(timeUnit = TimeUnit.NANOSECONDS)
        @Required
        private long publicationUnblockTimeout;

        /**
         * Length values are passed to Aeron unchanged, and Aeron's own rules on them apply when
         * the context is used.
         */
        @Required
        private int ipcTermBufferLength;

        @Required
        private int termBufferLength;

        @Required
        private int mtuLength;

        @Required
        private int ipcMtuLength;

        @Required
        private int initialWindowLength;

        @Required
        private ThreadingMode threadingMode;

        @Required
        private IdleStrategyDef sharedIdleStrategy;

        @Required
        private IdleStrategyDef sharedNetworkIdleStrategy;

        @Required
        private IdleStrategyDef senderIdleStrategy;

        @Required
        private IdleStrategyDef receiverIdleStrategy;

        @Required
        private IdleStrategyDef conductorIdleStrategy;

        public boolean isEmbedded() {
            return embedded;
        }

        public void setEmbedded(boolean embedded) {
            this.embedded = embedded;
        }

        public String getDirectory() {
            return directory;
        }

        public void setDirectory(String directory) {
            this.directory = directory;
        }

        public boolean hasDirectory() {
            return directory != null;
        }

        public boolean isWarnIfDirectoryExists() {
            return warnIfDirectoryExists;
        }

        public void setWarnIfDirectoryExists(boolean warnIfDirectoryExists) {
            this.warnIfDirectoryExists = warnIfDirectoryExists;
        }

        public boolean isDeleteDirectoryOnStart() {
            return deleteDirectoryOnStart;
        }

        public void setDeleteDirectoryOnStart(boolean deleteDirectoryOnStart) {
            this.deleteDirectoryOnStart = deleteDirectoryOnStart;
        }

        public long getDriverTimeout() {
            return driverTimeout;
        }

        public void setDriverTimeout(long driverTimeout) {
            this.driverTimeout = driverTimeout;
        }

        /**
         * Zero or a negative value counts as unset; every other has* method here uses the same
         * rule.
         */
        public boolean hasDriverTimeout() {
            return driverTimeout > 0;
        }

        public long getPublicationUnblockTimeout() {
            return publicationUnblockTimeout;
        }

        public void setPublicationUnblockTimeout(long publicationUnblockTimeout) {
            this.publicationUnblockTimeout = publicationUnblockTimeout;
        }

        public boolean hasPublicationUnblockTimeout() {
            return publicationUnblockTimeout > 0;
        }

        public long getClientLivenessTimeout() {
            return clientLivenessTimeout;
        }

        public void setClientLivenessTimeout(long clientLivenessTimeout) {
            this.clientLivenessTimeout = clientLivenessTimeout;
        }

        public boolean hasClientLivenessTimeout() {
            return clientLivenessTimeout > 0;
        }

        public int getIpcTermBufferLength() {
            return ipcTermBufferLength;
        }

        public void setIpcTermBufferLength(int ipcTermBufferLength) {
            this.ipcTermBufferLength = ipcTermBufferLength;
        }

        public boolean hasIpcTermBufferLength() {
            return ipcTermBufferLength > 0;
        }

        public int getTermBufferLength() {
            return termBufferLength;
        }

        public void setTermBufferLength(int termBufferLength) {
            this.termBufferLength = termBufferLength;
        }

        public boolean hasTermBufferLength() {
            return termBufferLength > 0;
        }

        public int getMtuLength() {
            return mtuLength;
        }

        public void setMtuLength(int mtuLength) {
            this.mtuLength = mtuLength;
        }

        public boolean hasMtuLength() {
            return mtuLength > 0;
        }

        public int getIpcMtuLength() {
            return ipcMtuLength;
        }

        public void setIpcMtuLength(int ipcMtuLength) {
            this.ipcMtuLength = ipcMtuLength;
        }

        public boolean hasIpcMtuLength() {
            return ipcMtuLength > 0;
        }

        public int getInitialWindowLength() {
            return initialWindowLength;
        }

        public void setInitialWindowLength(int initialWindowLength) {
            this.initialWindowLength = initialWindowLength;
        }

        public boolean hasInitialWindowLength() {
            return initialWindowLength > 0;
        }

        public ThreadingMode getThreadingMode() {
            return threadingMode;
        }

        public void setThreadingMode(ThreadingMode threadingMode) {
            this.threadingMode = threadingMode;
        }

        public IdleStrategyDef getSharedIdleStrategy() {
            return sharedIdleStrategy;
        }

        public void setSharedIdleStrategy(IdleStrategyDef sharedIdleStrategy) {
            this.sharedIdleStrategy = sharedIdleStrategy;
        }

        public IdleStrategyDef getSharedNetworkIdleStrategy() {
            return sharedNetworkIdleStrategy;
        }

        public void setSharedNetworkIdleStrategy(IdleStrategyDef sharedNetworkIdleStrategy) {
            this.sharedNetworkIdleStrategy = sharedNetworkIdleStrategy;
        }

        public IdleStrategyDef getSenderIdleStrategy() {
            return senderIdleStrategy;
        }

        public void setSenderIdleStrategy(IdleStrategyDef senderIdleStrategy) {
            this.senderIdleStrategy = senderIdleStrategy;
        }

        public IdleStrategyDef getReceiverIdleStrategy() {
            return receiverIdleStrategy;
        }

        public void setReceiverIdleStrategy(IdleStrategyDef receiverIdleStrategy) {
            this.receiverIdleStrategy = receiverIdleStrategy;
        }

        public IdleStrategyDef getConductorIdleStrategy() {
            return conductorIdleStrategy;
        }

        public void setConductorIdleStrategy(IdleStrategyDef conductorIdleStrategy) {
            this.conductorIdleStrategy = conductorIdleStrategy;
        }

    }

    /**
     * Holds the client section: a millisecond driver timeout, applied only above zero, and the
     * idle strategy for the client conductor.
     */
    public static class ClientDef {

        @Duration(timeUnit = TimeUnit.MILLISECONDS)
        @Required
        private long driverTimeout;

        @Required
        private IdleStrategyDef idleStrategy;

        public long getDriverTimeout() {
            return driverTimeout;
        }

        public void setDriverTimeout(long driverTimeout) {
            this.driverTimeout = driverTimeout;
        }

        public boolean hasDriverTimeout() {
            return driverTimeout > 0;
        }

        public IdleStrategyDef getIdleStrategy() {
            return idleStrategy;
        }

        public void setIdleStrategy(IdleStrategyDef idleStrategy) {
            this.idleStrategy = idleStrategy;
        }

    }

    // Wraps the thread's runnable so that the thread gets the given name once it starts
    private static ThreadFactory createThreadFactory(String threadName, ThreadFactories threadFactories) {
        // The lambda below creates each thread through this underlying factory and then patches
        // it.
        ThreadFactory factory = threadFactories.create(threadName);

        return (runnable) -> {
            try {
                Thread thread = factory.newThread(runnable);
                // Reads the Runnable the thread was built with, before the thread starts, so it
                // can be wrapped.
                Runnable targetRunnable = (Runnable) TARGET_FIELD_OF_THREAD.get(thread);

                // The wrapper renames the running thread first and then runs the original
                // Runnable, so the configured name replaces whatever name the underlying factory
                // gave.
                Runnable decoratedRunnable = () -> {
                    Thread.currentThread().setName(threadName);
                    targetRunnable.run();
                };

                // The wrapper is swapped in before the thread is returned to be started, so
                // Thread.run invokes it.
                TARGET_FIELD_OF_THREAD.set(thread, decoratedRunnable);

                return thread;
            } catch (IllegalAccessException e) {
                throw LangUtil.rethrowUnchecked(e);
            }
        };

    }

    /**
     * Builds the anvil strategy from its definition and wraps it for Agrona, creating a new
     * wrapper on each call.
     */
    private static IdleStrategy createIdleStrategy(IdleStrategyDef definition) {
        return new IdleStrategyWrapper(definition.create());
    }

    /**
     * Adapter that forwards each of Agrona's three IdleStrategy calls unchanged to the anvil
     * strategy.
     */
    private static final class IdleStrategyWrapper implements IdleStrategy {

        private final lansaren.anvil.util.concurrent.strategy.IdleStrategy target;

        public IdleStrategyWrapper(lansaren.anvil.util.concurrent.strategy.IdleStrategy target) {
            this.target = target;
        }

        @Override
        public void idle(int workCount) {
            target.idle(workCount);
        }

        @Override
        public void idle() {
            target.idle();
        }

        @Override
        public void reset() {
            target.reset();
        }

    }

}
