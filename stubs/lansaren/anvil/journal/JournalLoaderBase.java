// Stand-in for the anvil journal library: base of the loaders; reads the selected snapshot file, then the partitions from its position on, in chunks of at most one segment.
package lansaren.anvil.journal;

import lansaren.anvil.journal.snapshot.JournalSnapshot;
import lansaren.anvil.journal.snapshot.JournalSnapshotSelector;
import lansaren.anvil.util.buffer.UnsafeBuffer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * @param <S> handler of the snapshot's content
 * @param <J> handler of the partitions' content
 */
public abstract class JournalLoaderBase<S, J> implements JournalReaderBase, AutoCloseable {
    protected final Path directory;
    protected final JournalMeta meta;
    private final byte flags;
    private final int version;
    private final int segmentCount;
    private final long partitionSize;
    private final long creationTime;
    protected final int segmentSize;
    protected final int partitionShift;
    protected final ByteBuffer chunk;
    protected final UnsafeBuffer view;

    private final Path snapshotFile;
    private final FileChannel snapshot;
    private final long snapshotSize;
    private final long snapshotPosition;
    private final long snapshotTimestamp;
    protected long snapshotFilePosition;

    private FileChannel channel;
    private int channelPartition = -1;
    protected long position;
    protected long positionEndCache;
    private int partition;

    protected JournalLoaderBase(Path directory, JournalSnapshotSelector selector, boolean skipSnapshotHeader) {
        this(directory, selector.select(directory), -1, skipSnapshotHeader);
    }

    protected JournalLoaderBase(Path directory, long position) {
        this(directory, null, position, false);
    }

    private JournalLoaderBase(Path directory, Path snapshotFile, long position, boolean skipSnapshotHeader) {
        if (!Journal.exists(directory)) throw new IllegalArgumentException("Journal does not exist: " + directory);
        this.directory = directory;
        this.meta = JournalMeta.open(directory, false);
        this.flags = meta.flags();
        this.version = meta.version();
        this.segmentCount = meta.segmentCount();
        this.partitionSize = meta.partitionSize();
        this.creationTime = meta.creationTime();
        this.segmentSize = meta.segmentSize();
        this.partitionShift = Journal.partitionShift(meta.partitionSize());
        this.chunk = ByteBuffer.allocateDirect(segmentSize).order(ByteOrder.nativeOrder());
        this.view = new UnsafeBuffer(chunk);
        this.snapshotFile = snapshotFile;
        try {
            if (snapshotFile != null) {
                snapshot = FileChannel.open(snapshotFile, StandardOpenOption.READ);
                snapshotSize = snapshot.size();
                ByteBuffer header = ByteBuffer.allocate(JournalSnapshot.HEADER).order(ByteOrder.nativeOrder());
                while (header.hasRemaining() && snapshot.read(header, header.position()) > 0) ;
                JournalSnapshot.checkHeader(header, snapshotFile);
                snapshotPosition = header.getLong(JournalSnapshot.POSITION_OFFSET);
                snapshotTimestamp = header.getLong(JournalSnapshot.TIMESTAMP_OFFSET);
                snapshotFilePosition = skipSnapshotHeader ? JournalSnapshot.HEADER : 0;
                this.position = snapshotPosition;
            } else {
                snapshot = null;
                snapshotSize = snapshotPosition = snapshotTimestamp = 0;
                this.position = Math.max(position, 0);
            }
        } catch (IOException e) {
            meta.close();
            throw new UncheckedIOException(e);
        }
        this.partition = Journal.partition(this.position, partitionShift);
        this.positionEndCache = meta.position();
    }

    public int version() {
        return version;
    }

    public byte flags() {
        return flags;
    }

    public boolean checksum() {
        return Journal.checksum(flags);
    }

    public long creationTime() {
        return creationTime;
    }

    public int segmentCount() {
        return segmentCount;
    }

    public int segmentSize() {
        return segmentSize;
    }

    public long partitionSize() {
        return partitionSize;
    }

    public int partitionShift() {
        return partitionShift;
    }

    /** The partition of the read position; it stays readable after close. */
    public int partition() {
        return partition;
    }

    public long position() {
        return position;
    }

    public long positionEndCache() {
        return positionEndCache;
    }

    public boolean hasSnapshot() {
        return snapshotFile != null;
    }

    public Path snapshotFile() {
        return snapshotFile;
    }

    public int snapshotPartition() {
        return snapshotFile == null ? -1 : JournalSnapshot.partition(snapshotFile);
    }

    public long snapshotPosition() {
        return snapshotPosition;
    }

    public long snapshotTimestamp() {
        return snapshotTimestamp;
    }

    public long snapshotSize() {
        return snapshotSize;
    }

    public long snapshotFilePosition() {
        return snapshotFilePosition;
    }

    /** Reads the next bytes of the snapshot file into the chunk; returns their count, 0 at its end. */
    protected int fillSnapshot() {
        if (snapshot == null || snapshotFilePosition >= snapshotSize) return 0;
        chunk.clear();
        chunk.limit((int) Math.min(segmentSize, snapshotSize - snapshotFilePosition));
        try {
            while (chunk.hasRemaining()) {
                if (snapshot.read(chunk, snapshotFilePosition + chunk.position()) < 0) throw new IllegalStateException("Snapshot is cut short: " + snapshotFile);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return chunk.limit();
    }

    /** Reads the journal bytes from the position to the end of its segment or to the given end, at most; 0 when none. */
    protected int fillJournal(long end) {
        if (position >= end) return 0;
        long segmentEnd = (position | (segmentSize - 1)) + 1;
        int length = (int) (Math.min(segmentEnd, end) - position);
        int partition = Journal.partition(position, partitionShift);
        chunk.clear();
        chunk.limit(length);
        try {
            if (partition != channelPartition) {
                if (channel != null) channel.close();
                Path file = Journal.partitionFile(directory, partition);
                if (!Files.exists(file)) throw new IllegalStateException("Journal partition is missing: " + file);
                channel = FileChannel.open(file, StandardOpenOption.READ);
                channelPartition = partition;
            }
            long offset = position & (partitionSize - 1);
            while (chunk.hasRemaining() && channel.read(chunk, offset + chunk.position()) > 0) ;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        while (chunk.hasRemaining()) chunk.put((byte) 0);
        return length;
    }

    protected void position(long position) {
        this.position = position;
        this.partition = Journal.partition(position, partitionShift);
    }

    protected long refreshPositionEnd() {
        return positionEndCache = meta.position();
    }

    @Override
    public void close() {
        try {
            if (channel != null) channel.close();
            if (snapshot != null) snapshot.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            meta.close();
        }
    }
}
