package lansaren.ember.journal.compaction;

import com.typesafe.config.Config;

import lansaren.anvil.journal.snapshot.JournalSnapshotProcessor;
import lansaren.anvil.util.annotation.Duration;
import lansaren.anvil.util.annotation.Optional;
import lansaren.ember.util.ConfigUtil;

import java.nio.file.Path;

/**
 * Bean for the compaction section. Only fences is optional; when absent it stays null and the app
 * discovers fences itself.
 */
public class EmberCompactionDef {
    private boolean deletePartitions;
    private boolean checksumSnapshots;
    private int snapshotPartitionsAtLeast;
    private int snapshotPartitionsAtMost;
    private int keepSnapshotsAtLeast;
    @Optional
    private Path[] fences;
    /**
     * Holds a duration; the app uses it as milliseconds.
     */
    @Duration
    private long idlePeriod;
    /**
     * Config used only to build the processor factory.
     */
    private Config processor;

    /**
     * @return true if partitions should be deleted, false otherwise.
     */
    public boolean isDeletePartitions() {
        return deletePartitions;
    }

    public void setDeletePartitions(boolean deletePartitions) {
        this.deletePartitions = deletePartitions;
    }

    /**
     * @return true if snapshots should be checksummed, false otherwise.
     */
    public boolean isChecksumSnapshots() {
        return checksumSnapshots;
    }

    public void setChecksumSnapshots(boolean checksumSnapshots) {
        this.checksumSnapshots = checksumSnapshots;
    }

    /**
     * Minimum number of partitions of which journal snapshot should be created.
     *
     * @return number of partitions
     */
    public int getSnapshotPartitionsAtLeast() {
        return snapshotPartitionsAtLeast;
    }

    /**
     * Neither partition bound is checked against the other here.
     */
    public void setSnapshotPartitionsAtLeast(int snapshotPartitionsAtLeast) {
        this.snapshotPartitionsAtLeast = snapshotPartitionsAtLeast;
    }

    /**
     * Maximum number of partitions of which journal snapshot should be created.
     *
     * @return number of partitions
     */
    public int getSnapshotPartitionsAtMost() {
        return snapshotPartitionsAtMost;
    }

    public void setSnapshotPartitionsAtMost(int snapshotPartitionsAtMost) {
        this.snapshotPartitionsAtMost = snapshotPartitionsAtMost;
    }

    /**
     * Minimum number of most recent snapshots should be kept.
     *
     * @return number of snapshots
     */
    public int getKeepSnapshotsAtLeast() {
        return keepSnapshotsAtLeast;
    }

    public void setKeepSnapshotsAtLeast(int keepSnapshotsAtLeast) {
        this.keepSnapshotsAtLeast = keepSnapshotsAtLeast;
    }

    /**
     * @return config describing journal snapshot processor.
     */
    public Config getProcessor() {
        return processor;
    }

    public Path[] getFences() {
        return fences;
    }

    public void setFences(Path[] fences) {
        this.fences = fences;
    }

    public long getIdlePeriod() {
        return idlePeriod;
    }

    public void setIdlePeriod(long idlePeriod) {
        this.idlePeriod = idlePeriod;
    }

    public void setProcessor(Config processor) {
        this.processor = processor;
    }

    /**
     * Each call builds a new factory and processor. The factory is built from the processor
     * section, while the processor receives the full application config.
     */
    public JournalSnapshotProcessor createProcessor(Config config) {
        CompactionProcessorFactory factory = ConfigUtil.createCustomFactory(processor, CompactionProcessorFactory.class);
        return factory.create(config);
    }
}
