// Stand-in for the anvil journal library: writes snapshots of complete partitions through a snapshot processor and deletes what the snapshots, the fences and the settings allow.
package lansaren.anvil.journal.compaction;

import lansaren.anvil.journal.Journal;
import lansaren.anvil.journal.JournalLoader;
import lansaren.anvil.journal.JournalLoaderBase;
import lansaren.anvil.journal.JournalMeta;
import lansaren.anvil.journal.snapshot.JournalSnapshot;
import lansaren.anvil.journal.snapshot.JournalSnapshotProcessor;
import lansaren.anvil.journal.snapshot.JournalSnapshotWriter;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

public final class JournalCompacter implements AutoCloseable {
    private static final Log LOG = LogFactory.getLog(JournalCompacter.class);

    private final Path directory;
    private final Consumer<JournalLoaderBase<?, ?>> verifier;
    private final JournalSnapshotProcessor processor;
    private final boolean deletePartitions;
    private final int snapshotPartitionsAtLeast;
    private final int snapshotPartitionsAtMost;
    private final boolean checksumSnapshots;
    private final int keepSnapshotsAtLeast;
    private final Path[] fences;

    public JournalCompacter(Path directory, Consumer<JournalLoaderBase<?, ?>> verifier, JournalSnapshotProcessor processor,
                            boolean deletePartitions, int snapshotPartitionsAtLeast, int snapshotPartitionsAtMost,
                            boolean checksumSnapshots, int keepSnapshotsAtLeast, Path[] fences) {
        this.directory = directory;
        this.verifier = verifier;
        this.processor = processor;
        this.deletePartitions = deletePartitions;
        this.snapshotPartitionsAtLeast = Math.max(1, snapshotPartitionsAtLeast);
        this.snapshotPartitionsAtMost = Math.max(this.snapshotPartitionsAtLeast, snapshotPartitionsAtMost);
        this.checksumSnapshots = checksumSnapshots;
        this.keepSnapshotsAtLeast = Math.max(1, keepSnapshotsAtLeast);
        this.fences = fences == null ? new Path[0] : fences;
    }

    /** One pass: a new snapshot when enough partitions are complete, then the clean-up. Returns the work done. */
    public int compact() {
        if (!Journal.exists(directory)) return 0;
        return snapshot() + cleanUp();
    }

    private int snapshot() {
        int segmentSize;
        int version;
        int complete;
        int partitionShift;
        try (JournalMeta meta = JournalMeta.open(directory, false)) {
            segmentSize = meta.segmentSize();
            version = meta.version();
            partitionShift = Journal.partitionShift(meta.partitionSize());
            complete = Journal.partition(meta.position(), partitionShift);
        }
        List<Path> snapshots = JournalSnapshot.snapshots(directory);
        Path base = snapshots.isEmpty() ? null : snapshots.get(snapshots.size() - 1);
        int first = base == null ? 0 : JournalSnapshot.partition(base) + 1;
        if (complete - first < snapshotPartitionsAtLeast) return 0;

        int last = Math.min(complete - 1, first + snapshotPartitionsAtMost - 1);
        Path file = JournalSnapshot.snapshot(directory, last);
        Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        LOG.info("Snapshot: In progress. Partitions: %s-%s. Snapshot: %s.").with(first).with(last).with(file.getFileName());
        try {
            Files.deleteIfExists(temp);
            long end = (long) (last + 1) << partitionShift;
            try (JournalSnapshotWriter writer = new JournalSnapshotWriter(temp, version, end, System.currentTimeMillis(), segmentSize, checksumSnapshots)) {
                processor.onBegin(writer);
                do {
                    processor.onPhaseBegin();
                    try (JournalLoader loader = new JournalLoader(directory, dir -> base)) {
                        verifier.accept(loader);
                        while (loader.position() < end && loader.read(processor::onMessage) >= 0) ;
                        if (loader.position() < end) throw new IllegalStateException("Journal ends before position " + end);
                    }
                    processor.onPhaseComplete();
                } while (processor.oneMorePhase());
                processor.onComplete();
            }
            Files.move(temp, file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        LOG.info("Snapshot: Complete. Snapshot: %s.").with(file.getFileName());
        return 1;
    }

    private int cleanUp() {
        List<Path> snapshots = JournalSnapshot.snapshots(directory);
        if (snapshots.isEmpty()) return 0;
        int keep = JournalSnapshot.partition(snapshots.get(Math.max(0, snapshots.size() - keepSnapshotsAtLeast)));
        for (Path path : fences) {
            if (!JournalFence.exists(path)) continue;
            int nearest = -1;
            try (JournalFence fence = JournalFence.createExisting(path, true)) {
                for (Path snapshot : snapshots) {
                    if (JournalSnapshot.partition(snapshot) < fence.partition()) nearest = JournalSnapshot.partition(snapshot);
                }
            }
            keep = Math.min(keep, nearest);
        }
        int work = 0;
        for (Path snapshot : snapshots) {
            if (JournalSnapshot.partition(snapshot) < keep) work += delete(snapshot);
        }
        if (deletePartitions) {
            for (int partition : Journal.partitions(directory)) {
                if (partition <= keep) work += delete(Journal.partitionFile(directory, partition));
            }
        }
        return work;
    }

    private static int delete(Path file) {
        try {
            Files.delete(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        LOG.info("Compaction: Deleted %s.").with(file.getFileName());
        return 1;
    }

    @Override
    public void close() {
    }
}
