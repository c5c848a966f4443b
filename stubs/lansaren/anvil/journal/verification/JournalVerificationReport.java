// Stand-in for the anvil journal library: what the verifier found in each file of a journal folder.
package lansaren.anvil.journal.verification;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class JournalVerificationReport {
    private final Path directory;
    private MetaEntry meta;
    private final List<PartitionEntry> partitions = new ArrayList<>();
    private final List<SnapshotEntry> snapshots = new ArrayList<>();
    private final List<FenceEntry> fences = new ArrayList<>();
    private final List<Path> junk = new ArrayList<>();

    JournalVerificationReport(Path directory) {
        this.directory = directory;
    }

    public Path getDirectory() {
        return directory;
    }

    public MetaEntry getMeta() {
        return meta;
    }

    void setMeta(MetaEntry meta) {
        this.meta = meta;
    }

    public List<PartitionEntry> getPartitions() {
        return partitions;
    }

    public List<SnapshotEntry> getSnapshots() {
        return snapshots;
    }

    public List<FenceEntry> getFences() {
        return fences;
    }

    public List<Path> getJunk() {
        return junk;
    }

    /** True when the meta file, the partitions and the snapshots are sound; fences and junk files are only reported. */
    public boolean isOk() {
        return meta != null && meta.isOk() && partitions.stream().allMatch(p -> p.getStatus() == PartitionStatus.OK) &&
                snapshots.stream().allMatch(SnapshotEntry::isOk);
    }

    public enum PartitionStatus {
        OK,
        /** The file ends before the meta file's end position. */
        CUT_SHORT,
        /** A record's frame or checksum is wrong. */
        CORRUPTED,
        /** A partition between the first one and the end position has no file. */
        MISSING,
        /** The file lies wholly past the end position. */
        UNCOMMITTED
    }

    public static class Entry {
        private final Path file;
        private final String text;

        Entry(Path file, String text) {
            this.file = file;
            this.text = text;
        }

        public Path getFile() {
            return file;
        }

        public boolean isOk() {
            return text == null;
        }

        public String getText() {
            return text;
        }
    }

    public static final class MetaEntry extends Entry {
        private final byte flags;
        private final int version;
        private final int segmentCount;
        private final int segmentSize;
        private final long partitionSize;
        private final long creationTime;
        private final long consumerPosition;
        private final int dirtySegment;
        private final int activeSegment;
        private final long[] segmentTails;

        MetaEntry(Path file, String text, byte flags, int version, int segmentCount, int segmentSize, long partitionSize,
                  long creationTime, long consumerPosition, int dirtySegment, int activeSegment, long[] segmentTails) {
            super(file, text);
            this.flags = flags;
            this.version = version;
            this.segmentCount = segmentCount;
            this.segmentSize = segmentSize;
            this.partitionSize = partitionSize;
            this.creationTime = creationTime;
            this.consumerPosition = consumerPosition;
            this.dirtySegment = dirtySegment;
            this.activeSegment = activeSegment;
            this.segmentTails = segmentTails;
        }

        public byte getFlags() {
            return flags;
        }

        public int getVersion() {
            return version;
        }

        public int getSegmentCount() {
            return segmentCount;
        }

        public int getSegmentSize() {
            return segmentSize;
        }

        public long getPartitionSize() {
            return partitionSize;
        }

        public long getCreationTime() {
            return creationTime;
        }

        public long getConsumerPosition() {
            return consumerPosition;
        }

        public int getDirtySegment() {
            return dirtySegment;
        }

        public int getActiveSegment() {
            return activeSegment;
        }

        public long[] getSegmentTails() {
            return segmentTails;
        }
    }

    public static final class PartitionEntry extends Entry {
        private final int partition;
        private final long fileOffset;
        private final long fileSize;
        private final PartitionStatus status;

        PartitionEntry(Path file, String text, int partition, long fileOffset, long fileSize, PartitionStatus status) {
            super(file, text);
            this.partition = partition;
            this.fileOffset = fileOffset;
            this.fileSize = fileSize;
            this.status = status;
        }

        public int getPartition() {
            return partition;
        }

        /** Where the valid records of the file end. */
        public long getFileOffset() {
            return fileOffset;
        }

        public long getFileSize() {
            return fileSize;
        }

        public PartitionStatus getStatus() {
            return status;
        }
    }

    public static final class SnapshotEntry extends Entry {
        private final long fileSize;

        SnapshotEntry(Path file, String text, long fileSize) {
            super(file, text);
            this.fileSize = fileSize;
        }

        public long getFileSize() {
            return fileSize;
        }
    }

    public static final class FenceEntry extends Entry {
        private final int partition;

        FenceEntry(Path file, String text, int partition) {
            super(file, text);
            this.partition = partition;
        }

        public int getPartition() {
            return partition;
        }
    }
}
