/*
 * Skeleton for standalone service processes. run parses the arguments, builds a Context holding
 * the loaded config, thread factories and an optional counter manager, configures logging in
 * onOpen, then hands control to the subclass's doRun. onClose closes the context and unconfigures
 * logging even when doRun throws. Subclasses override the protected steps to change argument
 * handling or setup.
 */
package lansaren.ember.app;

import com.typesafe.config.Config;

import lansaren.anvil.util.CloseHelper;
import lansaren.anvil.util.counter.CounterFactory;
import lansaren.anvil.util.counter.CounterManager;
import lansaren.anvil.util.counter.NoOpCounterFactory;
import lansaren.gflog.LogConfigurator;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Objects;

public abstract class ServiceApp {

    protected final String[] args;
    protected final String appName;
    protected final String workDir;
    protected final boolean createCounterManager;

    protected ServiceApp(String[] args, String appName) {
        this(args, appName, true);
    }

    protected ServiceApp(String[] args, String appName, boolean createCounterManager) {
        this.args = args;
        this.appName = Objects.requireNonNull(appName);
        // Each app gets its own directory, named after appName, under the shared Ember work
        // directory.
        this.workDir = Paths.get(EmberAppInfo.WORK_DIR, appName).toString();
        this.createCounterManager = createCounterManager;
    }

    public void run() {
        parseCmdArgs(args);

        // The context is created outside the try, so a failure while loading config or creating
        // the counter manager skips onClose.
        final Context context = createContext();
        try {

            onOpen(context);

            doRun(context);

        } finally {
            onClose(context);
        }
    }

    /**
     * The default accepts no arguments at all; apps that take arguments must override this.
     */
    protected void parseCmdArgs(String[] args) {
        if (args.length > 0)
            throw new IllegalArgumentException("No cmd args expected but: " + Arrays.toString(args));
    }

    protected Context createContext() {
        final Config config = EmberConfig.load();

        final ThreadFactories threadFactories = EmberAppHelper.createThreadFactories(config);

        // The counters file lives in this app's work directory; when createCounterManager is
        // false, no manager is made.
        final CounterManager counterManager = createCounterManager ?
            new CounterManager(Paths.get(workDir, "counters.data"), 512) : null;

        return new Context(config, threadFactories, counterManager);
    }

    protected void onOpen(Context context) {
        EmberAppHelper.configureLogging(appName, context.getThreadFactories(), context.getCounterFactory());
    }

    protected void onClose(Context context) {
        context.close();
        LogConfigurator.unconfigure();
    }

    protected abstract void doRun(Context context);

    protected static class Context implements AutoCloseable {

        protected final Config config;
        protected final ThreadFactories threadFactories;
        protected final CounterFactory counterFactory;
        protected final CounterManager counterManager;

        public Context(Config config, ThreadFactories threadFactories, CounterManager counterManager) {
            this.config = config;
            this.threadFactories = threadFactories;
            // With no counter manager a no-op factory is handed out, so getCounterFactory never
            // returns null.
            this.counterFactory = counterManager == null ? NoOpCounterFactory.INSTANCE : counterManager;
            this.counterManager = counterManager;
        }

        public Config getConfig() {
            return config;
        }

        public ThreadFactories getThreadFactories() {
            return threadFactories;
        }

        public CounterFactory getCounterFactory() {
            return counterFactory;
        }

        @Override
        public void close() {
            CloseHelper.close(counterManager);
        }
    }
}
