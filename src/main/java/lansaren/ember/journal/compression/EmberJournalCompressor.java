/*
 * Packs a journal directory into a single archive file. main loads the config, places the archive
 * beside the journal directory under a fixed name and holds the app's lock file while compressing.
 * compress opens a block loader from the snapshot chosen by the selector, derives the partition
 * range from the loader's begin and end positions, and passes these header values to the archive
 * writer. It then copies snapshot blocks, when a snapshot exists, and afterwards the journal
 * blocks, the same order the decompressor reads them back in.
 */
package lansaren.ember.journal.compression;

import com.typesafe.config.Config;

import lansaren.anvil.journal.Journal;
import lansaren.anvil.journal.JournalBlockLoader;
import lansaren.anvil.journal.snapshot.JournalSnapshotSelector;
import lansaren.anvil.util.concurrent.buffer.BlockHandler;
import lansaren.anvil.util.io.LockFile;
import lansaren.ember.app.EmberAppInfo;
import lansaren.ember.app.EmberConfig;
import lansaren.ember.journal.compression.archive.JournalArchiveWriter;

import java.nio.file.Path;
import java.nio.file.Paths;

public class EmberJournalCompressor {
    /**
     * Shared with EmberJournalDecompressor so both tools resolve the same archive location.
     */
    public static final String ARCHIVE_FILE_NAME = "journal.archive";

    public static void main(String[] args) {
        Config config = EmberConfig.load();
        Path directory = Paths.get(config.getString("journal.directory"));
        // resolveSibling places the archive next to the directory, e.g. /var/ember/journal gives
        // /var/ember/journal.archive.
        Path archive = directory.resolveSibling(ARCHIVE_FILE_NAME);
        // The app's lock is held for the whole compression and released by try-with-resources even
        // if it fails.
        try (LockFile lock = new LockFile(EmberAppInfo.LOCK_FILE)) {
            compress(directory, JournalSnapshotSelector.earliest(), archive);
        }
    }

    public static void compress(final Path directory, final JournalSnapshotSelector selector, final Path archiveFile) {
        try (
                final JournalBlockLoader loader = new JournalBlockLoader(directory, selector)
        ) {
            long positionBegin = loader.position();
            long positionEnd = loader.positionEndCache();
            // Positions are turned into partition numbers with the loader's shift, giving the
            // range recorded in the archive and shown in the progress label.
            int partitionBegin = Journal.partition(positionBegin, loader.partitionShift());
            int partitionEnd = Journal.partition(positionEnd, loader.partitionShift());
            long snapshotPosition = loader.snapshotPosition();
            int snapshotPartition = loader.snapshotPartition();
            try (
                    final JournalArchiveWriter archive = new JournalArchiveWriter(
                            loader.flags(),
                            loader.version(),
                            loader.segmentCount(),
                            loader.segmentSize(),
                            loader.partitionSize(),
                            loader.creationTime(),
                            partitionBegin,
                            partitionEnd,
                            snapshotPosition,
                            snapshotPartition,
                            archiveFile
                    )
            ) {
                // The snapshot section is written before the journal section.
                if (loader.hasSnapshot())
                    compressSnapshot(loader, archive);

                compressJournal(loader, archive);
            }
        }
    }

    private static void compressSnapshot(final JournalBlockLoader loader, final JournalArchiveWriter archive) {
        String indicatorPrefix = "Compression. Snapshot (" + loader.snapshotPartition() + ")";
        ProgressIndicator indicator = new ProgressIndicator(indicatorPrefix, indicatorPrefix + ". Complete");
        // Each block the loader reads is handed straight to the archive's snapshot section.
        BlockHandler handler = archive::writeSnapshot;

        // readSnapshot returns false after its last block; progress is reported after every call,
        // including the final one, before the loop exits.
        do {
            boolean next = loader.readSnapshot(handler);
            indicator.onProgress(loader.snapshotFilePosition(), loader.snapshotSize());

            if (!next)
                break;

        } while (true);

        indicator.onComplete(loader.snapshotFilePosition(), loader.snapshotSize());
    }

    private static void compressJournal(final JournalBlockLoader loader, final JournalArchiveWriter archive) {
        String indicatorPrefix = "Compression. Partitions (" + archive.partitionBegin() + "-" + archive.partitionEnd() + ")";
        ProgressIndicator indicator = new ProgressIndicator(indicatorPrefix, indicatorPrefix + ". Complete");
        BlockHandler handler = archive::writePartition;
        // Both bounds are captured before reading so progress counts bytes from the start
        // position, e.g. begin 1000, end 5000 and current 3000 report 2000 of 4000.
        long positionBegin = loader.position();
        long positionEnd = loader.positionEndCache();

        do {
            // Reading is bounded by positionEnd read once above, so the copy stops at that
            // position.
            boolean next = loader.readJournal(handler, positionEnd);
            indicator.onProgress(loader.position() - positionBegin, positionEnd - positionBegin);

            if (!next)
                break;

        } while (true);

        indicator.onComplete(loader.position() - positionBegin, positionEnd - positionBegin);
    }


}
