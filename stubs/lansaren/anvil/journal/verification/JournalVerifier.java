// Stand-in for the anvil journal library: checks every file of a journal folder, reporting each one through overridable callbacks.
package lansaren.anvil.journal.verification;

import lansaren.anvil.journal.Journal;
import lansaren.anvil.journal.JournalMeta;
import lansaren.anvil.journal.compaction.JournalFence;
import lansaren.anvil.journal.snapshot.JournalSnapshot;
import lansaren.anvil.journal.verification.JournalVerificationReport.FenceEntry;
import lansaren.anvil.journal.verification.JournalVerificationReport.MetaEntry;
import lansaren.anvil.journal.verification.JournalVerificationReport.PartitionEntry;
import lansaren.anvil.journal.verification.JournalVerificationReport.PartitionStatus;
import lansaren.anvil.journal.verification.JournalVerificationReport.SnapshotEntry;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class JournalVerifier {
    private final Path directory;

    public JournalVerifier(Path directory) {
        this.directory = directory;
    }

    public JournalVerificationReport verify() {
        JournalVerificationReport report = new JournalVerificationReport(directory);
        onBegin();
        Path metaFile = Journal.metaFile(directory);
        onMetaBegin(metaFile);
        MetaEntry meta = verifyMeta(metaFile);
        report.setMeta(meta);
        onMetaEnd(meta);

        List<Path> snapshots = new ArrayList<>();
        List<Path> fences = new ArrayList<>();
        List<Path> junk = report.getJunk();
        TreeSet<Integer> partitions = new TreeSet<>();
        for (Path file : Journal.list(directory)) {
            if (file.equals(metaFile)) continue;
            if (Journal.partitionNumber(file) != null && Files.isRegularFile(file)) partitions.add(Journal.partitionNumber(file));
            else if (JournalSnapshot.isSnapshot(file) && Files.isRegularFile(file)) snapshots.add(file);
            else if (file.getFileName().toString().endsWith(JournalFence.SUFFIX)) fences.add(file);
            else junk.add(file);
        }

        if (meta.isOk()) {
            int shift = Journal.partitionShift(meta.getPartitionSize());
            int first = snapshots.isEmpty() ? 0 : JournalSnapshot.partition(snapshots.get(0)) + 1;
            long end = meta.getConsumerPosition();
            int last = end > ((long) first << shift) ? Journal.partition(end - 1, shift) : first - 1;
            for (int p = first; p <= last; p++) partitions.add(p);
            List<Path> files = new ArrayList<>();
            for (int p : partitions) files.add(Journal.partitionFile(directory, p));
            onPartitions(files);
            for (int p : partitions) {
                Path file = Journal.partitionFile(directory, p);
                onPartitionBegin(file);
                PartitionEntry entry = verifyPartition(file, p, meta, p < last ? meta.getPartitionSize() : p == last ? end - ((long) p << shift) : -1);
                report.getPartitions().add(entry);
                onPartitionEnd(entry);
            }
        } else {
            for (int p : partitions) junk.add(Journal.partitionFile(directory, p));
            onPartitions(new ArrayList<>());
        }

        onSnapshots(snapshots);
        for (Path file : snapshots) {
            onSnapshotBegin(file);
            SnapshotEntry entry = verifySnapshot(file);
            report.getSnapshots().add(entry);
            onSnapshotEnd(entry);
        }

        onFences(fences);
        for (Path file : fences) {
            onFenceBegin(file);
            FenceEntry entry;
            try (JournalFence fence = JournalFence.createExisting(file, true)) {
                entry = new FenceEntry(file, fence.partition() < 0 ? "Negative partition" : null, fence.partition());
            } catch (RuntimeException e) {
                entry = new FenceEntry(file, e.getMessage(), -1);
            }
            report.getFences().add(entry);
            onFenceEnd(entry);
        }

        onJunk(junk);
        onEnd();
        return report;
    }

    private static MetaEntry verifyMeta(Path file) {
        if (!Files.exists(file)) return new MetaEntry(file, "No meta file", (byte) 0, 0, 0, 0, 0, 0, 0, -1, 0, new long[0]);
        try (JournalMeta meta = JournalMeta.open(file.getParent(), false)) {
            String text = null;
            int segmentSize = meta.segmentSize();
            long partitionSize = meta.partitionSize();
            long position = meta.position();
            long[] tails = meta.tails();
            if (Long.bitCount(segmentSize) != 1 || Long.bitCount(partitionSize) != 1 || partitionSize < segmentSize) {
                text = "Bad segment size " + segmentSize + " or partition size " + partitionSize;
            } else if (position < 0) {
                text = "Negative consumer position " + position;
            } else if (Journal.position(tails[meta.activeSegment()], Journal.segmentShift(segmentSize), segmentSize) != position) {
                text = "Active segment tail does not match the consumer position";
            }
            return new MetaEntry(file, text, meta.flags(), meta.version(), meta.segmentCount(), segmentSize, partitionSize,
                    meta.creationTime(), position, meta.dirtySegment(), meta.activeSegment(), tails);
        } catch (RuntimeException e) {
            return new MetaEntry(file, e.getMessage(), (byte) 0, 0, 0, 0, 0, 0, 0, -1, 0, new long[0]);
        }
    }

    /** Scans the records of a partition up to the given end offset (-1: the partition lies past the end position). */
    private static PartitionEntry verifyPartition(Path file, int partition, MetaEntry meta, long end) {
        if (!Files.exists(file)) return new PartitionEntry(file, "No file", partition, 0, 0, PartitionStatus.MISSING);
        try (FileChannel channel = FileChannel.open(file, StandardOpenOption.READ)) {
            long size = channel.size();
            if (end < 0) return new PartitionEntry(file, "Past the end position", partition, 0, size, PartitionStatus.UNCOMMITTED);
            int segmentSize = meta.getSegmentSize();
            boolean checksum = Journal.checksum(meta.getFlags());
            ByteBuffer segment = ByteBuffer.allocateDirect(segmentSize).order(ByteOrder.nativeOrder());
            long offset = 0;
            while (offset < end) {
                long segmentStart = offset & -segmentSize;
                segment.clear();
                while (segment.hasRemaining() && channel.read(segment, segmentStart + segment.position()) > 0) ;
                int available = segment.position();
                int at = (int) (offset - segmentStart);
                if (segmentSize - at < Journal.FRAME_HEADER) {
                    offset = segmentStart + segmentSize;
                    continue;
                }
                if (available < at + Journal.FRAME_HEADER) return new PartitionEntry(file, "File ends inside a record header", partition, offset, size, PartitionStatus.CUT_SHORT);
                int length = segment.getInt(at);
                int type = segment.getInt(at + 4);
                if (length < Journal.FRAME_HEADER || length > segmentSize - at || offset + length > end) {
                    return new PartitionEntry(file, "Bad record length " + length, partition, offset, size, PartitionStatus.CORRUPTED);
                }
                if (type != Journal.PADDING_TYPE) {
                    if (available < at + length) return new PartitionEntry(file, "File ends inside a record", partition, offset, size, PartitionStatus.CUT_SHORT);
                    if (checksum && Journal.checksum(segment, at + Journal.FRAME_HEADER, length - Journal.FRAME_HEADER) != segment.getInt(at + 8)) {
                        return new PartitionEntry(file, "Checksum mismatch", partition, offset, size, PartitionStatus.CORRUPTED);
                    }
                }
                offset += length;
            }
            return new PartitionEntry(file, null, partition, end, size, PartitionStatus.OK);
        } catch (IOException e) {
            return new PartitionEntry(file, e.getMessage(), partition, 0, 0, PartitionStatus.CORRUPTED);
        }
    }

    private static SnapshotEntry verifySnapshot(Path file) {
        try (FileChannel channel = FileChannel.open(file, StandardOpenOption.READ)) {
            long size = channel.size();
            ByteBuffer bytes = ByteBuffer.allocate((int) size).order(ByteOrder.nativeOrder());
            while (bytes.hasRemaining() && channel.read(bytes) > 0) ;
            JournalSnapshot.checkHeader(bytes, file);
            boolean checksum = Journal.checksum(bytes.get(JournalSnapshot.FLAGS_OFFSET));
            int offset = JournalSnapshot.HEADER;
            while (offset < size) {
                int length = size - offset < Journal.FRAME_HEADER ? -1 : bytes.getInt(offset);
                if (length < Journal.FRAME_HEADER || offset + length > size) return new SnapshotEntry(file, "Bad record at offset " + offset, size);
                if (checksum && Journal.checksum(bytes, offset + Journal.FRAME_HEADER, length - Journal.FRAME_HEADER) != bytes.getInt(offset + 8)) {
                    return new SnapshotEntry(file, "Checksum mismatch at offset " + offset, size);
                }
                offset += length;
            }
            return new SnapshotEntry(file, null, size);
        } catch (IOException | RuntimeException e) {
            return new SnapshotEntry(file, e.getMessage(), 0);
        }
    }

    public void onBegin() {
    }

    public void onEnd() {
    }

    public void onMetaBegin(Path file) {
    }

    public void onMetaEnd(MetaEntry entry) {
    }

    public void onPartitions(List<Path> files) {
    }

    public void onPartitionBegin(Path file) {
    }

    public void onPartitionEnd(PartitionEntry entry) {
    }

    public void onSnapshots(List<Path> files) {
    }

    public void onSnapshotBegin(Path file) {
    }

    public void onSnapshotEnd(SnapshotEntry entry) {
    }

    public void onFences(List<Path> files) {
    }

    public void onFenceBegin(Path file) {
    }

    public void onFenceEnd(FenceEntry entry) {
    }

    public void onJunk(List<Path> files) {
    }
}
