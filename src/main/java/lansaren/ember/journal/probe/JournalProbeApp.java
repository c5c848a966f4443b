/*
 * Prints the creation time and last message sequence of an Ember journal as two numbers separated
 * by three spaces. The journal directory comes from the first command-line argument or, without
 * one, from the journal definition built from the loaded Ember configuration. When the journal's
 * meta file is missing, both numbers print as 0. Otherwise the journal is loaded from its latest
 * snapshot, verified, and read to the end through a binary reader whose consumer tracks sequence
 * numbers. Any exception prints an error and ends the process with status -1.
 */
package lansaren.ember.journal.probe;

import com.typesafe.config.Config;

import lansaren.anvil.journal.Journal;
import lansaren.anvil.journal.JournalLoader;
import lansaren.anvil.journal.snapshot.JournalSnapshotSelector;
import lansaren.anvil.message.SequenceFiller;
import lansaren.anvil.message.SequenceReset;
import lansaren.ember.app.EmberAppHelper;
import lansaren.ember.app.EmberConfig;
import lansaren.ember.definition.JournalDef;
import lansaren.ember.journal.EmberJournalVerifier;
import lansaren.ember.journal.reader.EmberBinaryJournalReader;
import lansaren.ember.message.trade.MutableTradeApiMessage;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Consumer;

public class JournalProbeApp {

    public static void main(String[] args) {
        EmberAppHelper.disableJava9UnsafeAccessWarning();
        Path journalDirectory = args.length > 0 ? Paths.get(args[0]) : getJournalDirectoryFromEmber();
        try {
            Path meta = Journal.metaFile(journalDirectory);
            long time = 0;
            long size = 0;
            // The meta file decides whether a journal exists at all; without it nothing is loaded.
            if (meta.toFile().exists()) {
                JournalLoader journal = new JournalLoader(journalDirectory, JournalSnapshotSelector.latest());
                time = journal.creationTime();
                size = verify(journal);
            }
            System.out.println(time + "   " + size);
        } catch (Exception e) {
            System.err.println("Error reading journal: " + e.getMessage());
            System.exit(-1);
        }
    }

    private static Path getJournalDirectoryFromEmber() {
        Config config = EmberConfig.load(true, true);

        JournalDef definition = EmberAppHelper.createJournalDefinition(config);
        return definition.getDirectory();
    }

    private static long verify(JournalLoader journal) {
        EmberJournalVerifier.verify(journal);
        // Passing false turns off the reader's own sequence checking and stamping, so messages
        // reach the consumer unaltered.
        try (EmberBinaryJournalReader reader = new EmberBinaryJournalReader(journal, false)) {
            NullConsumer consumer = new NullConsumer();

            while (reader.read(consumer));

            // The result is the consumer's running sequence after the last message, not a plain
            // count of messages.
            return consumer.sequence;
        }
    }

    /**
     * Tracks a sequence the same way the binary reader does, but only over messages that decode to
     * an object. For example, after a trade message carrying 10, a filler with delta 5 gives 11
     * then 16.
     */
    private static final class NullConsumer implements Consumer<Object> {
        private long sequence;

        @Override
        public void accept(Object msg) {

            // Each message first advances the counter by one; the branches below may then override
            // or extend it.
            sequence ++;

            if (msg instanceof MutableTradeApiMessage) {
                MutableTradeApiMessage message = (MutableTradeApiMessage) msg;
                if (message.hasSequence()) {
                    sequence = message.getSequence();
                }
            } else if (msg instanceof SequenceReset) {
                SequenceReset sr = (SequenceReset) msg;
                sequence = sr.getSequence();
            } else if (msg instanceof SequenceFiller) {
                SequenceFiller sf = (SequenceFiller) msg;
                sequence += sf.getDelta();
            }
        }
    }
}
