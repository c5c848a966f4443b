// Stand-in for the anvil journal library: base of the journal writers, appending bytes at the journal's end position across partition files and publishing it in the meta file.
package lansaren.anvil.journal;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public abstract class JournalWriterBase implements AutoCloseable {
    protected final Path directory;
    protected final JournalMeta meta;
    private final int version;
    private final long partitionSize;
    protected final int segmentSize;
    protected final int partitionShift;
    protected final boolean checksum;
    private final FileChannel lockChannel;
    private final FileLock lock;

    private FileChannel channel;
    private int channelPartition = -1;
    protected long position;

    protected JournalWriterBase(Path directory) {
        this.directory = directory;
        this.meta = JournalMeta.open(directory, true);
        try {
            this.lockChannel = FileChannel.open(Journal.metaFile(directory), StandardOpenOption.WRITE);
            this.lock = tryLock(lockChannel);
        } catch (IOException e) {
            meta.close();
            throw new UncheckedIOException(e);
        }
        if (lock == null) {
            close();
            throw new IllegalStateException("Journal is open for writing by another process: " + directory);
        }
        this.version = meta.version();
        this.partitionSize = meta.partitionSize();
        this.segmentSize = meta.segmentSize();
        this.partitionShift = Journal.partitionShift(meta.partitionSize());
        this.checksum = Journal.checksum(meta.flags());
        this.position = meta.position();
        meta.dirty(true);
    }

    private static FileLock tryLock(FileChannel channel) throws IOException {
        try {
            return channel.tryLock(0, JournalMeta.HEADER, false);
        } catch (OverlappingFileLockException e) {
            return null;
        }
    }

    public int version() {
        return version;
    }

    public long position() {
        return position;
    }

    /** Writes the bytes at the current position (they must not cross a segment) without publishing them. */
    protected void put(ByteBuffer bytes) {
        int partition = Journal.partition(position, partitionShift);
        try {
            if (partition != channelPartition) {
                if (channel != null) channel.close();
                channel = FileChannel.open(Journal.partitionFile(directory, partition),
                        StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE);
                channelPartition = partition;
            }
            long offset = position & (partitionSize - 1);
            while (bytes.hasRemaining()) offset += channel.write(bytes, offset);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    protected int segmentRemaining() {
        return segmentSize - (int) (position & (segmentSize - 1));
    }

    /** Forces the written partition data and the meta file to the disk. */
    public void flush() {
        try {
            if (channel != null) channel.force(false);
            meta.force();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void close() {
        try {
            if (channel != null) channel.close();
            if (lock != null) meta.dirty(false);
            lockChannel.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            meta.close();
        }
    }
}
