/*
 * Command-line tool that rewrites the configured journal, which must be at the current format
 * version, into a lower format version given on the command line. main parses the arguments into
 * two static fields, asks the operator to confirm unless forced, then calls downgradeJournal. That
 * method holds the application and compaction lock files while it copies the messages loaded from
 * the earliest snapshot into a new journal in a temporary directory under the work directory.
 * After copying, it moves the original directory to a backup path and the copy into its place, so
 * the original is moved only after a full copy exists.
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

public class EmberJournalDowngrader {
    
    private static final String TEMP_DIR_PREFIX = "journal-";
    
    /**
     * Set by parseParameters. It is false only when two arguments are given, which the checks
     * require to be the force flag followed by the version.
     */
    private static boolean confirm = true;
    /**
     * Parsed from the last argument. It stays 0 unless parsing succeeds, and 0 is rejected by the
     * range check.
     */
    private static int targetVersion = 0;
    
    private static final String FORCE_PARAM = "-force";
    
    public static void main(final String[] args) throws Exception {
        parseParameters(args);
        Config conf = EmberConfig.load();
        // Defaults to yes, so a forced run skips the prompt and proceeds.
        String response = "y";
        if (confirm) {
            Scanner scanner = new Scanner(System.in);
            System.out.println("This tool will downgrade journal format to version " + targetVersion + ".");
            System.out.print("Would you like to proceed? (y/n): ");
            // Only "y" or "yes" proceeds, after trimming and lower-casing. Any other answer ends
            // main without touching the journal.
            response = scanner.nextLine().trim().toLowerCase();
        }
        if (response.equals("y") || response.equals("yes")) {
            downgradeJournal(conf, targetVersion);
        }
        
    }
    
    private static void parseParameters(String[] args) {
        // Rejects three or more arguments, and two arguments whose first is not the force flag.
        // For example, "-force 20" passes and "20 -force" is rejected.
        if (args.length > 2 || args.length > 1 && !args[0].equals(FORCE_PARAM)) {
            printUsage("Unexpected parameters");
            System.exit(1);
        }
        // Rejects a missing version: either no arguments, or only the force flag.
        if (args.length == 0 || args.length == 1 && FORCE_PARAM.equals(args[0])) {
            printUsage("Please specify target version.");
            System.exit(1);
        }
        confirm = args.length < 2;
        try {
            // The version is always the last argument, whether or not the force flag comes before
            // it.
            targetVersion = Integer.parseInt(args[args.length - 1]);
        } catch (NumberFormatException e) {
            printUsage("Invalid journal version parameter: " + args[args.length - 1] + ".");
            System.exit(1);
        }
        // Accepts 1 through JOURNAL_VERSION - 1. Zero, negatives, and the current version or above
        // exit with status 1.
        if (targetVersion <= 0 || targetVersion >= EmberAppInfo.JOURNAL_VERSION) {
            printUsage("Target version must be a positive number below current version 24.");
            System.exit(1);
        }
    }
    
    private static void printUsage(String message) {
        if (message != null) {
            System.out.println(message);
        }
        System.out.println("Usage: journal-downgrade [" + FORCE_PARAM + "] <targetVersion>");
    }
    
    public static void downgradeJournal(final Config conf, final int targetVersion) throws IOException {
        //if it fails here then ember is currently running
        try (LockFile emberLock = new LockFile(EmberAppInfo.LOCK_FILE)) {
            
            //if it fails here then compaction is currently running
            try (LockFile compactionLock = new LockFile(EmberCompactionApp.LOCK_FILE)){
                
                final JournalDef def = EmberAppHelper.createJournalDefinition(conf);
                // Uses the earliest snapshot selector, so the copy begins at the earliest point
                // the loader offers.
                final JournalLoader jl = new JournalLoader(def.getDirectory(), JournalSnapshotSelector.earliest());
                
                // Only a journal at exactly the current version can be downgraded. Any other
                // version prints a message and exits with status 0 before anything is written.
                if (jl.version() != EmberAppInfo.JOURNAL_VERSION) {
                    System.out.println("Cannot downgrade journal. Journal format is at version " + jl.version()
                            + ", but must be at the current version " + EmberAppInfo.JOURNAL_VERSION + " in order to downgrade.");
                    System.exit(0);
                }
                
                System.out.println("Downgrading journal from version " + jl.version() + " to " + targetVersion + "...");
                
                // Creates a uniquely named directory with the "journal-" prefix under the work
                // directory to receive the rewritten journal.
                final Path tmpDir = Files.createTempDirectory(Paths.get(EmberAppInfo.WORK_DIR), TEMP_DIR_PREFIX);
                // Segment layout and checksum setting come from the configuration, the creation
                // time is carried over from the source journal, and the version is the target.
                final JournalWriter jw = new JournalWriter(tmpDir, targetVersion, def.getSegmentCount(), def.getSegmentSize(), def.getPartitionSize(),
                        jl.creationTime(), def.isChecksum());
                
                try (EmberBinaryJournalReader reader = new EmberBinaryJournalReader(jl);
                     EmberBinaryJournalWriter writer = new EmberBinaryJournalWriter(jw)) {
                    final ProgressIndicator progress = new ProgressIndicator("Processed", "Processed");
                    final Consumer<Object> consumer = writer::write;
                    // read returns false once there are no more messages. After each message, the
                    // loader's position is reported against its end for the progress display.
                    while (reader.read(consumer)) {
                        progress.onProgress(jl.position(), jl.positionEndCache());
                    }     
                   progress.onComplete(jl.position(), jl.positionEndCache());
                }
                
                // The backup name carries the source version, for example journal_24_backup, with
                // a numeric suffix if that name is taken.
                Path backup = getEmptyDir("journal_" + jl.version() + "_backup");
                // The original is moved away first so that its path is free for the rewritten
                // copy.
                Files.move(def.getDirectory(), backup);
                Files.move(tmpDir, def.getDirectory());
                
                System.out.println("Successfully downgraded journal to version " + targetVersion);
                System.out.println("Backup of the journal is stored in " + backup);
            }
        }
    }
    
    /**
     * Returns a path under the work directory that does not yet exist: the bare name, otherwise
     * name_1, name_2 and so on. For example, if journal_24_backup and journal_24_backup_1 exist,
     * it returns journal_24_backup_2. The directory itself is not created.
     */
    private static Path getEmptyDir(String name) {
        File dir = new File(EmberAppInfo.WORK_DIR, name);
        for (int i = 1; dir.exists(); i++) {
            dir = new File(EmberAppInfo.WORK_DIR, name + '_' + i);
        }
        return Paths.get(dir.getPath());
    }
}
