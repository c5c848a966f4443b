/*
 * Command-line tool that rewrites the configured journal from an older format version into
 * EmberAppInfo.JOURNAL_VERSION. main reads the optional force flag, asks for confirmation unless
 * forced, then calls upgradeJournal. While holding the application and compaction locks, that
 * method copies the messages loaded from the earliest snapshot into a new journal in a temporary
 * directory under the work directory. Once copying finishes, the original directory is moved to an
 * unused backup path and the copy is moved into its place.
 */
package lansaren.ember.journal;

import com.typesafe.config.Config;

import lansaren.anvil.journal.JournalLoader;
import lansaren.anvil.journal.JournalWriter;
import lansaren.anvil.journal.snapshot.JournalSnapshotSelector;
import lansaren.anvil.util.io.LockFile;
import lansaren.ember.app.EmberAppHelper;
import lansaren.ember.app.EmberAppInfo;
import lansaren.ember.app.EmberConfig;
import lansaren.ember.definition.JournalDef;
import lansaren.ember.journal.compaction.EmberCompactionApp;
import lansaren.ember.journal.compression.ProgressIndicator;
import lansaren.ember.journal.reader.EmberBinaryJournalReader;
import lansaren.ember.journal.writer.EmberBinaryJournalWriter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Scanner;
import java.util.function.Consumer;

public class EmberJournalUpgrader {
    
    private static final String TEMP_DIR_PREFIX = "journal-";
    
    private static final String FORCE_PARAM = "-force";
    
    /**
     * False only when the force flag was given.
     */
    private static boolean confirm = true;
    
    public static void main(final String[] args) throws Exception {
        parseParameters(args);
        Config conf = EmberConfig.load();
        // Defaults to yes, so a forced run proceeds without prompting.
        String response = "y";
        if (confirm) {
            Scanner scanner = new Scanner(System.in);
            System.out.println("This tool will upgrade journal format to version 24.");
            System.out.print("Would you like to proceed? (y/n): ");
            // Only "y" or "yes", after trimming and lower-casing, starts the upgrade.
            response = scanner.nextLine().trim().toLowerCase();
        }
        if (response.equals("y") || response.equals("yes")) {
            upgradeJournal(conf);
        }
        
    }
    
    private static void parseParameters(String[] args) {
        // Accepts either no arguments or exactly the force flag. Anything else prints usage and
        // exits with status 1.
        if (args.length > 1 || args.length > 0 && !args[0].equals(FORCE_PARAM)) {
            printUsage("Unexpected parameters");
            System.exit(1);
        }
        confirm = args.length == 0;
    }
    
    private static void printUsage(String message) {
        if (message != null) {
            System.out.println(message);
        }
        System.out.println("Usage: journal-upgrade [" + FORCE_PARAM + "]");
    }
    
    public static void upgradeJournal(final Config conf) throws IOException {
        //if it fails here then ember is currently running
        try (LockFile emberLock = new LockFile(EmberAppInfo.LOCK_FILE)) {
            
            //if it fails here then compaction is currently running
            try (LockFile compactionLock = new LockFile(EmberCompactionApp.LOCK_FILE)){
                
                final JournalDef def = EmberAppHelper.createJournalDefinition(conf);
                final JournalLoader jl = new JournalLoader(def.getDirectory(), JournalSnapshotSelector.earliest());
                
                // A journal already at or above the current version is left untouched, and the
                // program exits with status 0.
                if (jl.version() >= EmberAppInfo.JOURNAL_VERSION) {
                    System.out.println("Cannot upgrade. The journal is already at version " + jl.version());
                    System.exit(0);
                }
                
                System.out.println("Upgrading journal from version " + jl.version() + " to " + EmberAppInfo.JOURNAL_VERSION + "...");
                
                final Path tmpDir = Files.createTempDirectory(Paths.get(EmberAppInfo.WORK_DIR), TEMP_DIR_PREFIX);
                // Segment layout and checksum come from the configuration, the creation time from
                // the source journal, and the version is the current one.
                final JournalWriter jw = new JournalWriter(tmpDir, EmberAppInfo.JOURNAL_VERSION, def.getSegmentCount(), def.getSegmentSize(), def.getPartitionSize(),
                        jl.creationTime(), def.isChecksum());
                
                try (EmberBinaryJournalReader reader = new EmberBinaryJournalReader(jl);
                     EmberBinaryJournalWriter writer = new EmberBinaryJournalWriter(jw)) {
                    final ProgressIndicator progress = new ProgressIndicator("Processed", "Processed");
                    final Consumer<Object> consumer = writer::write;
                    // Copies until read returns false, reporting the loader's position against its
                    // end after each message.
                    while (reader.read(consumer)) {
                        progress.onProgress(jl.position(), jl.positionEndCache());
                    }     
                   progress.onComplete(jl.position(), jl.positionEndCache());
                }
                
                // The backup name carries the source version, for example journal_20_backup, with
                // a numeric suffix if that name is taken.
                Path backup = getEmptyDir("journal_" + jl.version() + "_backup");
                // Moving the original first frees its path for the upgraded copy.
                Files.move(def.getDirectory(), backup);
                Files.move(tmpDir, def.getDirectory());
                
                System.out.println("Successfully upgraded journal to version 24");
                System.out.println("Backup of the journal is stored in " + backup);
            }
        }
    }
    
    /**
     * Picks the first nonexistent name among name, name_1, name_2 and so on under the work
     * directory. It does not create the directory.
     */
    private static Path getEmptyDir(String name) {
        File dir = new File(EmberAppInfo.WORK_DIR, name);
        for (int i = 1; dir.exists(); i++) {
            dir = new File(EmberAppInfo.WORK_DIR, name + '_' + i);
        }
        return Paths.get(dir.getPath());
    }
}
