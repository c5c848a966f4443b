package lansaren.ember.journal.compaction;

import com.typesafe.config.Config;

import lansaren.anvil.journal.snapshot.JournalSnapshotProcessor;

/**
 * Creates custom compaction processor based on given configuration.
 */
public interface CompactionProcessorFactory {
    /**
     * Returns configured instance of {@link JournalSnapshotProcessor compaction processor}.
     *
     * @param config compaction config
     * @return compaction processor instance
     */
    JournalSnapshotProcessor create(Config config);
}
