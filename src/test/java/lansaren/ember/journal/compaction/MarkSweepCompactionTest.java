/*
 * Writes 30 order batches into a journal with small partitions, compacts it with settings read
 * from a compaction config block, and checks through JSON dumps which orders the snapshot keeps.
 */
package lansaren.ember.journal.compaction;

import com.typesafe.config.Config;
import lansaren.anvil.journal.Journal;
import lansaren.anvil.journal.compaction.JournalCompacter;
import lansaren.anvil.journal.snapshot.JournalSnapshot;
import lansaren.ember.journal.EmberJournalVerifier;
import lansaren.ember.journal.JournalToolsTest;
import lansaren.ember.util.ConfigUtil;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class MarkSweepCompactionTest {
    @TempDir
    Path temp;

    @BeforeAll
    static void home() throws Exception {
        JournalToolsTest.home();
    }

    @Test
    void snapshotKeepsTheActiveOrdersAndDropsTheClosedOnes() throws Exception {
        Path journal = temp.resolve("journal");
        // Only 16 inactive orders are cached, so of the 30 cancelled orders 2-0 to 2-29 the
        // earliest ones, 2-0 among them, fall out.
        Config config = JournalToolsTest.config(journal, "compaction { snapshotPartitionsAtLeast = 1, snapshotPartitionsAtMost = 100, deletePartitions = true, keepSnapshotsAtLeast = 1, processor.settings.cache.maxInactiveOrdersCacheSize = 16 }");
        JournalToolsTest.write(config, JournalToolsTest.orders(30));
        String before = json(config);
        EmberCompactionDef definition = ConfigUtil.createBean(config, "compaction", EmberCompactionDef.class);
        try (JournalCompacter compacter = new JournalCompacter(journal, EmberJournalVerifier::verify, definition.createProcessor(config),
                definition.isDeletePartitions(), definition.getSnapshotPartitionsAtLeast(), definition.getSnapshotPartitionsAtMost(),
                definition.isChecksumSnapshots(), definition.getKeepSnapshotsAtLeast(), null)) {
            // The first pass must report more than 1; a second pass over the already compacted
            // journal must report 0.
            assertTrue(compacter.compact() > 1);
            assertEquals(0, compacter.compact());
        }
        List<Integer> partitions = Journal.partitions(journal);
        assertEquals(1, partitions.size());
        // One partition is left, and the snapshot is numbered one below it.
        assertEquals(partitions.get(0) - 1, JournalSnapshot.partition(JournalSnapshot.snapshots(journal).get(0)));

        String after = json(config);
        for (int i = 0; i < 30; i++) assertTrue(after.contains("\"1-" + i + "\""), "active order 1-" + i + " is kept");
        assertFalse(after.contains("\"2-0\""), "a cancelled order past the 16 kept inactive ones is dropped");
        assertTrue(after.contains("SequenceReset"), after);
        // From the last OrderNewRequest, that of order 2-29, to the end, the dump must read
        // unchanged.
        String tail = before.substring(before.lastIndexOf("OrderNewRequest"));
        assertTrue(after.endsWith(tail), "the partitions after the snapshot are read as they were");
    }

    /**
     * Routed through run, so the dump is also echoed to the test log.
     */
    private static String json(Config config) throws Exception {
        return JournalToolsTest.run("", () -> {
            try {
                lansaren.ember.journal.EmberJournalToJsonConverter.journalToJson(null, config);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }
}
