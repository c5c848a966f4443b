/*
 * Rebuilds a journal directory from an archive, reversing EmberJournalCompressor. main resolves
 * the archive beside the configured journal directory and holds the app's lock file. decompress
 * refuses to run over an existing journal, then restores the snapshot, when present, into the
 * snapshot file for its partition and afterwards replays the partition blocks into a
 * JournalBlockWriter built from the archive's header values. EmberArchiveToJson calls decompress
 * directly with a temporary directory.
 */
package lansaren.ember.journal.compression;

import com.typesafe.config.Config;

import lansaren.anvil.journal.Journal;
import lansaren.anvil.journal.JournalBlockWriter;
import lansaren.anvil.journal.snapshot.JournalSnapshot;
import lansaren.anvil.journal.snapshot.JournalSnapshotBlockWriter;
import lansaren.anvil.util.concurrent.buffer.BlockHandler;
import lansaren.anvil.util.io.LockFile;
import lansaren.ember.app.EmberAppInfo;
import lansaren.ember.app.EmberConfig;
import lansaren.ember.journal.compression.archive.JournalArchiveReader;

import java.nio.file.Path;
import java.nio.file.Paths;

public class EmberJournalDecompressor {
    public static void main(String[] args) {
        Config config = EmberConfig.load();
        Path directory = Paths.get(config.getString("journal.directory"));
        Path archive = directory.resolveSibling(EmberJournalCompressor.ARCHIVE_FILE_NAME);
        try (LockFile ignored = new LockFile(EmberAppInfo.LOCK_FILE)) {
            decompress(directory, archive);
        }
    }

    public static void decompress(final Path directory, final Path archiveFile) {
        // The check happens before the archive is opened, so an existing journal is left
        // untouched.
        if (Journal.exists(directory))
            throw new IllegalArgumentException("Journal exists: " + directory);

        try (
                final JournalArchiveReader archive = new JournalArchiveReader(archiveFile)
        ) {
            if (archive.hasSnapshot())
                decompressSnapshot(directory, archive);

            decompressPartitions(directory, archive);
        }
    }

    private static void decompressSnapshot(final Path directory, final JournalArchiveReader archive) {
        String indicatorPrefix = "Decompression. Snapshot (" + archive.snapshotPartition() + ")";
        ProgressIndicator indicator = new ProgressIndicator(indicatorPrefix, indicatorPrefix + ". Complete");
        // The snapshot file path is derived from the target directory and the partition stored in
        // the archive header.
        final Path file = JournalSnapshot.snapshot(directory, archive.snapshotPartition());

        try (
                final JournalSnapshotBlockWriter snapshot = new JournalSnapshotBlockWriter(file)
        ) {
            BlockHandler handler = snapshot::write;

            do {
                boolean next = archive.readSnapshot(handler);
                indicator.onProgress(archive.position(), archive.positionEndOfSnapshot());

                if (!next)
                    break;

            } while (true);

            indicator.onComplete(archive.position(), archive.positionEndOfSnapshot());
        }
    }

    private static void decompressPartitions(final Path directory, final JournalArchiveReader archive) {
        String indicatorPrefix = "Decompression. Partitions (" + archive.partitionBegin() + "-" + archive.partitionEnd() + ")";
        ProgressIndicator indicator = new ProgressIndicator(indicatorPrefix, indicatorPrefix + ". Complete");

        // Journal geometry and creation time come from the archive so the rebuilt journal matches
        // the one that was compressed.
        try (
                final JournalBlockWriter journal = new JournalBlockWriter(
                        directory,
                        archive.version(),
                        archive.segmentCount(),
                        archive.segmentSize(),
                        archive.partitionSize(),
                        archive.creationTime(),
                        Journal.checksum(archive.flags()),
                        archive.hasSnapshot() ? archive.snapshotPosition() : 0L
                )
        ) {
            BlockHandler handler = journal::write;

            // readPartition returns false after the last block; progress is printed after every
            // call, including the final one.
            do {
                boolean next = archive.readPartition(handler);
                indicator.onProgress(archive.position(), archive.positionEndOfPartition());

                if (!next)
                    break;

            } while (true);

            indicator.onComplete(archive.position(), archive.positionEndOfPartition());
        }
    }
}
