/*
 * Starts the warehouse unit named on the command line, holds a lock file for it, waits for the
 * journal to appear, then runs the unit in a restartable polling loop until shutdown. main owns
 * the setup and teardown of logging; run(String) loads and validates the unit's config;
 * run(Config, ...) repeatedly opens the unit, drives work() through the idle strategy, and reports
 * the outcome of each pass to the restart strategy.
 */
package lansaren.ember.data.warehouse;

import com.typesafe.config.Config;

import lansaren.anvil.journal.Journal;
import lansaren.anvil.util.ShutdownSignal;
import lansaren.anvil.util.concurrent.strategy.IdleStrategy;
import lansaren.anvil.util.counter.NoOpCounterFactory;
import lansaren.anvil.util.io.LockFile;
import lansaren.ember.app.EmberAppHelper;
import lansaren.ember.app.EmberAppInfo;
import lansaren.ember.app.EmberConfig;
import lansaren.ember.app.ThreadFactories;
import lansaren.ember.util.ConfigUtil;
import lansaren.ember.util.RestartStrategy;
import lansaren.gflog.Log;
import lansaren.gflog.LogConfigurator;
import lansaren.gflog.LogFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

public class EmberWarehouseApp {

    private static final Log LOG = LogFactory.getLog(EmberWarehouseApp.class);

    public static void main(String[] args) {
        // Exactly one argument is accepted; with none or several, the usage text is printed and
        // the JVM exits with status 1.
        if (args.length != 1) helpAndExit(args);
        final String unit = args[0];
        final String appName = "ember-warehouse-" + unit;
        final Path lockFile = Paths.get(EmberAppInfo.WORK_DIR, appName + ".lock");

        // The lock file is named after the unit and stays held while the unit runs.
        try (LockFile ignored = new LockFile(lockFile)) {
            EmberAppHelper.configureLogging(appName, ThreadFactories.DEFAULT, NoOpCounterFactory.INSTANCE);

            boolean exit = false;

            try {
                run(unit);
            } catch (final Throwable e) {
                exit = true;
                LOG.error("Warehouse: Error: %s").with(e);
            }

            // Logging is unconfigured before halt because Runtime.halt skips shutdown hooks.
            LogConfigurator.unconfigure();

            if (exit) Runtime.getRuntime().halt(-1);
        }
    }

    private static void run(final String unit) {
        final Config config = EmberConfig.load();
        final ShutdownSignal shutdown = new ShutdownSignal();

        // A shutdown signalled during the wait makes run return quietly, and main treats that as a
        // normal exit.
        if (!awaitJournal(config, shutdown)) {
            return;
        }

        final EmberWarehouseDef def = ConfigUtil.createBean(config, "warehouse." + unit, EmberWarehouseDef.class);

        // Validation runs before any strategy is created, so a bad unit config fails main and
        // halts the process instead of entering the restart loop.
        def.conclude();

        final RestartStrategy restart = def.getRestartStrategy().create();
        final IdleStrategy idle = def.getIdleStrategy().create();

        run(config, def, shutdown, restart, idle);
    }

    private static void run(final Config config, final EmberWarehouseDef def, final ShutdownSignal shutdown,
                            final RestartStrategy restart, final IdleStrategy idle) {
        // onPending decides whether another attempt runs; each pass opens a fresh unit, and a
        // Throwable from open, work or close counts as a failure for the restart strategy.
        while (restart.onPending(shutdown)) {
            boolean failed = false;

            try {
                try (EmberWarehouseUnit warehouse = EmberWarehouseUnit.open(config, def)) {
                    restart.onRunning();
                    idle.reset();

                    while (true) {
                        int workCount = warehouse.work();

                        // ACTION_DONE ends the pass, which is then reported as a success; any
                        // other count is passed to the idle strategy.
                        if (workCount == EmberWarehouseUnit.ACTION_DONE) break;

                        idle.idle(workCount);

                        if (shutdown.isSignaled()) break;
                    }
                }
            } catch (final Throwable e) {
                failed = true;
                LOG.warn("Warehouse: Error: %s").with(e);
            }

            if (failed) {
                restart.onFailing();
            } else {
                restart.onSucceeding();
            }
        }
    }

    private static boolean awaitJournal(final Config config, final ShutdownSignal shutdown) {
        final Path directory = Paths.get(config.getString("journal.directory"));
        final Path file = Journal.metaFile(directory);

        while (true) {
            if (Files.exists(file)) return true;

            LOG.info("Warehouse: Startup in progress. Waiting for journal: %s").with(file);

            // Checks for the meta file about once a minute; await returns true when shutdown was
            // signalled, which ends the wait with false.
            if (shutdown.await(1, TimeUnit.MINUTES)) return false;
        }
    }

    private static void helpAndExit(final String[] args) {
        System.out.println("Ember Warehouse App Usage:");
        System.out.println("\t1. Unit name from the config at path warehouse.${unit-name}.");
        System.exit(1);
    }
}
