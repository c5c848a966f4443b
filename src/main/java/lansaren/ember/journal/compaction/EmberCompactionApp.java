/*
 * Runs the journal compaction process. While holding a lock file it sets up logging, loads the app
 * config, binds the "compaction" section into a definition and builds a JournalCompacter from it.
 * It then calls compact over and over, pausing for the idle period whenever a pass reports no
 * work, until the shutdown signal is set. Fences come from the definition when it lists them;
 * otherwise they are found from the drop-copy and warehouse settings. A failure anywhere in the
 * run is logged, and the JVM is then halted with status -1.
 */
package lansaren.ember.journal.compaction;

import com.typesafe.config.Config;

import lansaren.anvil.journal.compaction.JournalCompacter;
import lansaren.anvil.util.ShutdownSignal;
import lansaren.anvil.util.counter.NoOpCounterFactory;
import lansaren.anvil.util.io.LockFile;
import lansaren.ember.app.EmberAppHelper;
import lansaren.ember.app.EmberAppInfo;
import lansaren.ember.app.EmberConfig;
import lansaren.ember.app.ThreadFactories;
import lansaren.ember.journal.EmberJournalVerifier;
import lansaren.ember.util.ConfigUtil;
import lansaren.gflog.Log;
import lansaren.gflog.LogConfigurator;
import lansaren.gflog.LogFactory;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class EmberCompactionApp {
    private static final Log LOG = LogFactory.getLog(EmberCompactionApp.class);
    private static final String APP_NAME = "ember-compaction";

    public static final Path LOCK_FILE = Paths.get(EmberAppInfo.WORK_DIR, APP_NAME + ".lock");

    public static void main(String[] args) {
        try (LockFile lock = new LockFile(LOCK_FILE)) {
            EmberAppHelper.configureLogging(APP_NAME, ThreadFactories.DEFAULT, NoOpCounterFactory.INSTANCE);

            boolean error = false;

            try {
                run();
            } catch (Throwable t) {
                error = true;
                LOG.error("Error: %s").with(t);
            } finally {
                LogConfigurator.unconfigure();
            }

            if (error) {
                // halt ends the JVM at once with status -1 and skips shutdown hooks; on a normal
                // return main just leaves the try block.
                Runtime.getRuntime().halt(-1);
            }
        }
    }

    private static void run() {
        Config config = EmberConfig.load();

        // Create compactor.
        final Path directory = Paths.get(config.getString("journal.directory"));
        final EmberCompactionDef definition = ConfigUtil.createBean(config, "compaction", EmberCompactionDef.class);
        // try-with-resources closes the compacter both when the loop ends and when compact throws.
        try (final JournalCompacter compacter = createCompacter(config, directory, definition)) {
            final ShutdownSignal signal = new ShutdownSignal();
            final long idlePeriod = definition.getIdlePeriod();

            do {
                // The signal is checked only after each pass, so a pass that has started always
                // finishes before the loop exits.
                int workDone = compacter.compact();

                // Zero or a negative count means idle. With an idle period of 5000 the loop waits
                // up to 5 seconds, or less if the signal is set first.
                if (workDone <= 0) {
                    signal.await(idlePeriod, TimeUnit.MILLISECONDS);
                }
            } while (!signal.isSignaled());
        }
    }

    private static JournalCompacter createCompacter(Config config, Path directory, EmberCompactionDef definition) {
        // The verifier reference is handed over as the journal version check.
        return new JournalCompacter(directory,
                EmberJournalVerifier::verify,
                definition.createProcessor(config),
                definition.isDeletePartitions(),
                definition.getSnapshotPartitionsAtLeast(),
                definition.getSnapshotPartitionsAtMost(),
                definition.isChecksumSnapshots(),
                definition.getKeepSnapshotsAtLeast(),
                getFences(config, definition));

    }

    private static Path[] getFences(Config config, EmberCompactionDef definition) {
        Path[] fences = definition.getFences();
        // Fences listed in the definition take precedence; a null value, meaning none were set,
        // falls back to discovery.
        return fences == null ? discoverFences(config) : fences;
    }

    private static Path[] discoverFences(Config config) {
        final ArrayList<Path> fences = new ArrayList<>();

        // Add drop-copy fence (if specified)
        if (!config.getConfig("dropCopy").isEmpty()) {
            String fence = config.getString("dropCopyFence");
            fences.add(Paths.get(fence));
        }

        // Add warehouse fences
        Config warehouse = config.getConfig("warehouse");
        // Each warehouse unit must have a "fence" entry. With drop-copy set and two units, the
        // list holds three paths, drop-copy first.
        for (String unit : warehouse.root().keySet()) {
            String fence = warehouse.getConfig(unit).getString("fence");
            fences.add(Paths.get(fence));
        }

        if (!fences.isEmpty()) {
            LOG.info("Startup: In progress. Discovered fences: %s.").with(fences);
            return fences.toArray(new Path[0]);
        }

        // Returns null rather than an empty array when nothing was found.
        return null;
    }
}
