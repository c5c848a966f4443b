package lansaren.anvil.journal;

import lansaren.anvil.journal.compaction.JournalCompacter;
import lansaren.anvil.journal.compaction.JournalFence;
import lansaren.anvil.journal.recovery.JournalRecoveryPlan;
import lansaren.anvil.journal.recovery.JournalRecoveryPlanner;
import lansaren.anvil.journal.snapshot.JournalSnapshotProcessor;
import lansaren.anvil.journal.snapshot.JournalSnapshotSelector;
import lansaren.anvil.journal.snapshot.JournalSnapshotWriter;
import lansaren.anvil.journal.verification.JournalVerificationReport;
import lansaren.anvil.journal.verification.JournalVerificationReport.PartitionStatus;
import lansaren.anvil.journal.verification.JournalVerifier;
import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.buffer.UnsafeBuffer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class JournalTest {
    @TempDir
    Path temp;

    /** Record i has type i and i+20 bytes of value i: 40 records span 3 partitions of 1 KiB. */
    private Path write(int from, int to) {
        Path dir = temp.resolve("journal");
        UnsafeBuffer buffer = new UnsafeBuffer(new byte[100]);
        try (JournalWriter writer = new JournalWriter(dir, 24, 4, 256, 1024, 1L, true)) {
            for (int i = from; i < to; i++) {
                buffer.setMemory(0, 100, (byte) i);
                writer.write(i, buffer, 0, i + 20);
            }
        }
        return dir;
    }

    private static List<Integer> read(JournalLoader loader) {
        List<Integer> types = new ArrayList<>();
        while (loader.read((type, buffer, offset, length) -> {
            assertEquals(type + 20, length);
            assertEquals((byte) type, buffer.getByte(offset + length - 1));
            types.add(type);
        }) >= 0) ;
        return types;
    }

    @Test
    void loaderReadsAcrossSegmentsAndPartitionsAndFollowsLaterAppends() {
        Path dir = write(0, 40);
        try (JournalLoader loader = new JournalLoader(dir, JournalSnapshotSelector.earliest())) {
            assertEquals(40, read(loader).size());
            assertEquals(-1, loader.read((t, b, o, l) -> fail()));
            write(40, 42);
            assertEquals(List.of(40, 41), read(loader));
            assertEquals(Journal.partition(loader.position(), loader.partitionShift()), loader.partition());
        }
        try (JournalWriter writer = new JournalWriter(dir)) {
            assertThrows(IllegalStateException.class, () -> new JournalWriter(dir), "one writer at a time");
            assertThrows(IllegalArgumentException.class, () -> writer.write(0, new UnsafeBuffer(new byte[300]), 0, 300));
        }
    }

    @Test
    void compacterSnapshotsCompletePartitionsAndKeepsWhatTheFenceNeeds() {
        Path dir = write(0, 40);
        Path fence = temp.resolve("reader.fence");
        JournalFence.createNew(fence, 0).close();
        List<Integer> seen = new ArrayList<>();
        JournalSnapshotProcessor keepEven = new JournalSnapshotProcessor() {
            JournalSnapshotWriter writer;
            int phase;

            public void onBegin(JournalSnapshotWriter writer) {
                this.writer = writer;
                phase = 0;
            }

            public void onPhaseBegin() {
                phase++;
            }

            public void onMessage(int type, Buffer buffer, int offset, int length) {
                if (phase == 1) seen.add(type);
                else if (type % 2 == 0) writer.write(type, new UnsafeBuffer(copy(buffer, offset, length)), 0, length);
            }

            public void onPhaseComplete() {
            }

            public boolean oneMorePhase() {
                return phase == 1;
            }

            public void onComplete() {
            }
        };
        try (JournalCompacter compacter = new JournalCompacter(dir, l -> assertEquals(24, l.version()), keepEven, true, 1, 1, true, 1, new Path[]{fence})) {
            assertEquals(1, compacter.compact());
            assertTrue(Files.exists(Journal.partitionFile(dir, 0)), "the fence at partition 0 keeps it");
            try (JournalFence f = JournalFence.createExisting(fence, false)) {
                f.partition(2);
            }
            assertTrue(compacter.compact() > 1);
            assertEquals(0, compacter.compact());
        }
        assertEquals(List.of(2), Journal.partitions(dir));
        List<Integer> expected = new ArrayList<>();
        try (JournalLoader loader = new JournalLoader(dir, 2L << 10)) {
            expected.addAll(read(loader));
        }
        int first = expected.get(0);
        for (int type = first - 1; type >= 0; type--) {
            if (type % 2 == 0) expected.add(0, type);
        }
        assertEquals(first - 1, seen.get(seen.size() - 1), "the mark phase replays up to the end of partition 1");
        try (JournalLoader loader = new JournalLoader(dir, JournalSnapshotSelector.nearest(2))) {
            assertEquals(1, loader.snapshotPartition());
            assertEquals(expected, read(loader));
        }
    }

    private static byte[] copy(Buffer buffer, int offset, int length) {
        byte[] bytes = new byte[length];
        buffer.getBytes(offset, bytes);
        return bytes;
    }

    @Test
    void recoveryCutsAPartitionCutShortBackToItsLastWholeRecord() throws Exception {
        Path dir = write(0, 40);
        Path last = Journal.partitionFile(dir, 2);
        try (FileChannel channel = FileChannel.open(last, StandardOpenOption.WRITE)) {
            channel.truncate(channel.size() - 10);
        }
        JournalVerificationReport report = new JournalVerifier(dir).verify();
        assertFalse(report.isOk());
        assertEquals(PartitionStatus.CUT_SHORT, report.getPartitions().get(2).getStatus());
        JournalRecoveryPlan plan = new JournalRecoveryPlanner(report, temp.resolve("recovery")).plan();
        for (JournalRecoveryPlan.Step step : plan.getSteps()) step.execute();
        assertTrue(Files.exists(temp.resolve("recovery").resolve(last.getFileName())));
        assertNull(new JournalRecoveryPlanner(new JournalVerifier(dir).verify(), temp).plan());
        write(39, 40);
        try (JournalLoader loader = new JournalLoader(dir, JournalSnapshotSelector.earliest())) {
            List<Integer> types = read(loader);
            assertEquals(List.of(38, 39), types.subList(types.size() - 2, types.size()));
        }
    }
}
