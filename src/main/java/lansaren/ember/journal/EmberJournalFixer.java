/*
 * Scans the configured journal and writes a repaired copy in which message sequence numbers do not
 * step backwards, then offers to swap the copy in. While holding the application and compaction
 * locks, main reads the messages through the Fixer consumer, which may write a sequence reset
 * ahead of a message and fill in a missing sequence before passing each message to the copy's
 * writer. The copy keeps the source journal's version, segment layout, creation time and checksum
 * setting. Only when at least one reset was inserted is the operator asked whether to back up the
 * original and replace it.
 */
package lansaren.ember.journal;

import com.typesafe.config.Config;

import lansaren.anvil.journal.JournalLoader;
import lansaren.anvil.journal.JournalWriter;
import lansaren.anvil.journal.snapshot.JournalSnapshotSelector;
import lansaren.anvil.message.MutableSequenceReset;
import lansaren.anvil.message.SequenceFiller;
import lansaren.anvil.message.SequenceReset;
import lansaren.anvil.util.io.IoUtil;
import lansaren.anvil.util.io.LockFile;
import lansaren.ember.app.EmberAppHelper;
import lansaren.ember.app.EmberAppInfo;
import lansaren.ember.app.EmberConfig;
import lansaren.ember.definition.JournalDef;
import lansaren.ember.journal.compaction.EmberCompactionApp;
import lansaren.ember.journal.compression.ProgressIndicator;
import lansaren.ember.journal.reader.EmberBinaryJournalReader;
import lansaren.ember.journal.writer.EmberBinaryJournalWriter;
import lansaren.ember.message.trade.MutableTradeApiMessage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Scanner;
import java.util.function.Consumer;

public class EmberJournalFixer {

    public static void main(final String[] args) throws Exception {
        //if it fails here then ember is currently running
        try (LockFile emberLock = new LockFile(EmberAppInfo.LOCK_FILE)) {
            //if it fails here then compaction is currently running
            try (LockFile compactionLock = new LockFile(EmberCompactionApp.LOCK_FILE)) {
                final Config conf = EmberConfig.load();
                final JournalDef def = EmberAppHelper.createJournalDefinition(conf);

                final Path dir = def.getDirectory();
                // Each of the two names gets its own currentTimeMillis call, so their suffixes can
                // differ.
                final Path fixed = Paths.get(EmberAppInfo.WORK_DIR, "journal-fixed-" + System.currentTimeMillis());
                final Path backup = Paths.get(EmberAppInfo.WORK_DIR, "journal-backup-" + System.currentTimeMillis());

                final JournalLoader jl = new JournalLoader(def.getDirectory(), JournalSnapshotSelector.earliest());
                final JournalWriter jw = new JournalWriter(
                        fixed,
                        jl.version(),
                        jl.segmentCount(),
                        jl.segmentSize(),
                        jl.partitionSize(),
                        jl.creationTime(),
                        jl.checksum());

                final long fixes;
                try (EmberBinaryJournalReader reader = new EmberBinaryJournalReader(jl, false);
                     EmberBinaryJournalWriter writer = new EmberBinaryJournalWriter(jw);) {
                    final ProgressIndicator progress = new ProgressIndicator("Fixing", "Fixed");
                    final Fixer fixer = new Fixer(writer);
                    
                    
                    while (reader.read(fixer)) {
                        progress.onProgress(jl.position(), jl.positionEndCache());
                    }
                    
                    progress.onComplete(jl.position(), jl.positionEndCache());

                    // Read inside the try block so the count is still available after the reader
                    // and writer are closed.
                    fixes = fixer.fixes;
                }

                // With no fixes, the copy is never offered as a replacement.
                if (fixes == 0) {
                    System.out.printf("%nJournal is OK. No actions needed.%n");
                } else {
                    System.out.printf("%nJournal has been FIXED (fixed problems: %s). The fixed journal is stored in %s.%n", fixes, fixed);
                    
                    if (proceed()) {
                        // The original is moved to the backup path first, and only then does the
                        // copy take the original directory's place.
                        Files.move(dir, backup);
                        Files.move(fixed, dir);
                        System.out.printf("%nJournal is OK. Fixes: %s. Backup is stored in %s.%n", fixes, backup);
                    }
                }

                // Runs whether or not the copy was swapped in. When it was, the copy has already
                // been moved to the journal directory.
                IoUtil.deleteDirectory(fixed);
            }
        }
    }

    /**
     * Reads one token. Only "y", in any case, accepts; "yes" counts as a refusal.
     */
    private static boolean proceed() {
        Scanner scanner = new Scanner(System.in);
        System.out.print("Would you like to backup the original journal and replace with the fixed copy? (y/n): ");
        return scanner.next().trim().equalsIgnoreCase("y");
    }

    /**
     * Tracks the sequence expected for each message and counts the resets it inserts. fix runs
     * before the message is written, so an inserted reset lands just ahead of the message that
     * triggered it.
     */
    private static final class Fixer implements Consumer<Object> {

        private final EmberBinaryJournalWriter writer;

        /**
         * The last sequence seen or assigned. Because it is incremented before each message is
         * examined, it then holds the sequence expected for that message.
         */
        private long sequence;
        private long fixes;

        public Fixer(EmberBinaryJournalWriter writer) {
            this.writer = writer;
        }

        @Override
        public void accept(Object o) {
            fix(o);
            writer.write(o);
        }

        private void fix(Object o) {
            // Every message advances the expected sequence by one, including resets and fillers,
            // whose branches below then adjust it.
            sequence++;

            if (o instanceof MutableTradeApiMessage) {
                MutableTradeApiMessage mm = (MutableTradeApiMessage) o;
                if (mm.hasSequence()) {
                    long actual = mm.getSequence();
                    // A message whose sequence is lower than expected gets a reset to one below
                    // its own sequence written ahead of it. For example, if 10 is expected and the
                    // message carries 7, a reset to 6 is written, then the message, and tracking
                    // continues from 7.
                    if (actual < sequence) {
                        long correct = actual - 1;
                        System.out.println("\nResetting sequence: " + sequence + " to: " + correct + ". Message: " + mm);
                        fixes++;

                        MutableSequenceReset seqReset = new MutableSequenceReset();
                        seqReset.setSequence(correct);

                        writer.write(seqReset);
                    }
                    // Tracking follows the message's own sequence even when that sequence is
                    // higher than expected, so gaps forward are not counted.
                    sequence = actual;
                } else {
                    // A message without a sequence is stamped with the expected one, and this is
                    // not counted as a fix.
                    mm.setSequence(sequence);
                }
            } else if (o instanceof SequenceReset) {
                // A reset sets the tracked value directly, so the next message expects that value
                // plus one.
                sequence = ((SequenceReset)o).getSequence();
            } else if (o instanceof SequenceFiller) {
                // A filler skips ahead by its delta, on top of the one already added for the
                // filler itself.
                sequence += ((SequenceFiller)o).getDelta();
            }
        }


    }
}
