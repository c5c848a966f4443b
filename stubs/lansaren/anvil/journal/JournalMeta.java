// Stand-in for the anvil journal library: the memory-mapped meta file that writers and loaders of several processes share.
package lansaren.anvil.journal;

import org.agrona.IoUtil;
import org.agrona.concurrent.UnsafeBuffer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * Layout: magic, flags, version, segment count and size, dirty segment (-1 when closed cleanly), partition size,
 * creation time, active segment, consumer position (end of the committed records), then one tail per segment slot.
 */
public final class JournalMeta implements AutoCloseable {
    public static final int MAGIC = 0x4A524E4C;
    public static final int HEADER = 64;
    private static final int FLAGS = 4, VERSION = 8, SEGMENT_COUNT = 12, SEGMENT_SIZE = 16, DIRTY = 20,
            PARTITION_SIZE = 24, CREATION_TIME = 32, ACTIVE = 40, POSITION = 48;

    private final MappedByteBuffer mapped;
    private final UnsafeBuffer buffer;
    private boolean closed;

    private JournalMeta(MappedByteBuffer mapped) {
        this.mapped = mapped;
        this.buffer = new UnsafeBuffer(mapped);
    }

    public static JournalMeta open(Path directory, boolean write) {
        Path file = Journal.metaFile(directory);
        try (FileChannel channel = write ? FileChannel.open(file, StandardOpenOption.READ, StandardOpenOption.WRITE) :
                FileChannel.open(file, StandardOpenOption.READ)) {
            Journal.check(channel.size() >= HEADER, "Journal meta is too short: " + file);
            JournalMeta meta = new JournalMeta(channel.map(write ? FileChannel.MapMode.READ_WRITE : FileChannel.MapMode.READ_ONLY, 0, channel.size()));
            Journal.check(meta.buffer.getInt(0) == MAGIC, "Not a journal meta file: " + file);
            Journal.check(meta.buffer.capacity() >= HEADER + 8 * meta.segmentCount(), "Journal meta is too short: " + file);
            return meta;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void create(Path directory, byte flags, int version, int segmentCount, int segmentSize, long partitionSize,
                              long creationTime, long position) {
        Journal.check(segmentCount > 0, "Segment count must be positive: " + segmentCount);
        Journal.check((partitionSize & (segmentSize - 1)) == 0 && partitionSize >= segmentSize && segmentSize > Journal.FRAME_HEADER,
                "Partition size " + partitionSize + " must be a multiple of segment size " + segmentSize);
        Journal.segmentShift(segmentSize);
        Journal.partitionShift(partitionSize);
        try {
            Files.createDirectories(directory);
            Path temp = directory.resolve(Journal.META_FILE + ".tmp");
            UnsafeBuffer header = new UnsafeBuffer(new byte[HEADER + 8 * segmentCount]);
            header.putInt(0, MAGIC);
            header.putByte(FLAGS, flags);
            header.putInt(VERSION, version);
            header.putInt(SEGMENT_COUNT, segmentCount);
            header.putInt(SEGMENT_SIZE, segmentSize);
            header.putInt(DIRTY, -1);
            header.putLong(PARTITION_SIZE, partitionSize);
            header.putLong(CREATION_TIME, creationTime);
            int segment = Journal.segment(position, Journal.segmentShift(segmentSize));
            header.putInt(ACTIVE, segment % segmentCount);
            header.putLong(POSITION, position);
            header.putLong(HEADER + 8 * (segment % segmentCount), Journal.tail(segment, (int) (position & (segmentSize - 1))));
            Files.write(temp, header.byteArray());
            Files.move(temp, Journal.metaFile(directory));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private UnsafeBuffer buffer() {
        if (closed) throw new IllegalStateException("Journal meta is closed");
        return buffer;
    }

    public byte flags() {
        return buffer().getByte(FLAGS);
    }

    public int version() {
        return buffer().getInt(VERSION);
    }

    public int segmentCount() {
        return buffer().getInt(SEGMENT_COUNT);
    }

    public int segmentSize() {
        return buffer().getInt(SEGMENT_SIZE);
    }

    public long partitionSize() {
        return buffer().getLong(PARTITION_SIZE);
    }

    public long creationTime() {
        return buffer().getLong(CREATION_TIME);
    }

    public int dirtySegment() {
        return buffer().getIntVolatile(DIRTY);
    }

    public int activeSegment() {
        return buffer().getIntVolatile(ACTIVE);
    }

    public long position() {
        return buffer().getLongVolatile(POSITION);
    }

    public long[] tails() {
        long[] tails = new long[segmentCount()];
        for (int i = 0; i < tails.length; i++) tails[i] = buffer().getLongVolatile(HEADER + 8 * i);
        return tails;
    }

    public void dirty(boolean dirty) {
        buffer().putIntOrdered(DIRTY, dirty ? activeSegment() : -1);
    }

    /** Publishes the new end of the committed records: the tail of its segment first, then the position. */
    public void commit(long position) {
        int segment = Journal.segment(position, Journal.segmentShift(segmentSize()));
        int slot = segment % segmentCount();
        buffer().putLongOrdered(HEADER + 8 * slot, Journal.tail(segment, (int) (position & (segmentSize() - 1))));
        buffer().putIntOrdered(ACTIVE, slot);
        if (dirtySegment() >= 0) buffer().putIntOrdered(DIRTY, slot);
        buffer().putLongOrdered(POSITION, position);
    }

    public void force() {
        mapped.force();
    }

    @Override
    public void close() {
        if (closed) return;
        closed = true;
        IoUtil.unmap(mapped);
    }
}
