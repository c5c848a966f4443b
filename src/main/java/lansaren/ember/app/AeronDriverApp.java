/*
 * Runs a standalone Aeron media driver process. It holds a lock file in the work directory for the
 * whole run, sets up logging, loads the config and starts a separate driver. It then blocks until
 * a shutdown signal arrives. Logging is unconfigured on every exit path, and any failure is logged
 * and then halts the JVM with -1.
 */
package lansaren.ember.app;

import com.typesafe.config.Config;

import lansaren.anvil.util.ShutdownSignal;
import lansaren.anvil.util.counter.NoOpCounterFactory;
import lansaren.anvil.util.io.LockFile;
import lansaren.ember.definition.AeronDef;
import lansaren.gflog.Log;
import lansaren.gflog.LogConfigurator;
import lansaren.gflog.LogFactory;

import io.aeron.driver.MediaDriver;

import java.nio.file.Path;
import java.nio.file.Paths;

public final class AeronDriverApp {

    private static final String APP_NAME = "aeron-driver";
    private static final Path LOCK_FILE = Paths.get(EmberAppInfo.WORK_DIR, "aeron-driver.lock");

    private static final Log LOG = LogFactory.getLog(AeronDriverApp.class);

    public static void main(String[] args) {
        try (LockFile lock = new LockFile(LOCK_FILE)) {
            EmberAppHelper.configureLogging(APP_NAME, ThreadFactories.DEFAULT, NoOpCounterFactory.INSTANCE);

            boolean error = false;

            try {
                run();
            } catch (Throwable t) {
                error = true;
                LOG.error("Aeron Driver Error: %s").with(t);
            } finally {
                LogConfigurator.unconfigure();
            }

            // By this point logging has already been unconfigured, and halt skips shutdown hooks.
            // The error is therefore written before the finally block runs, never afterwards.
            if (error) {
                Runtime.getRuntime().halt(-1);
            }
        }
    }

    private static void run() {
        Config config = EmberConfig.load();
        ThreadFactories threadFactories = EmberAppHelper.createThreadFactories(config);
        // The driver is closed by try-with-resources only after the shutdown await returns or
        // throws.
        try (MediaDriver driver = AeronDef.create(config).createSeparateDriver(threadFactories)) {
            LOG.info("Aeron Driver is running under directory: %s.").with(driver.aeronDirectoryName());
            new ShutdownSignal().await();
        }
    }

}
