/*
 * Opens an archive, checks its header against the real file size and the native byte order, and
 * then streams its LZ4-compressed entries back out as decompressed blocks. The constructor reads
 * the header and derives the file positions where snapshot entries end and where partition entries
 * end. Callers drain the snapshot with readSnapshot until it returns false, and only then call
 * readPartition until it returns false. Both refill the shared source buffer from the channel and
 * pass it to doHandle, which decompresses each complete entry into one reused destination buffer
 * and keeps any partial entry for the next read.
 */
package lansaren.ember.journal.compression.archive;

import lansaren.anvil.journal.Journal;
import lansaren.anvil.util.BitUtil;
import lansaren.anvil.util.CloseHelper;
import lansaren.anvil.util.LangUtil;
import lansaren.anvil.util.annotation.Timestamp;
import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.buffer.BufferUtil;
import lansaren.anvil.util.buffer.UnsafeBuffer;
import lansaren.anvil.util.concurrent.buffer.BlockHandler;
import lansaren.anvil.util.io.IoUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import net.jpountz.lz4.LZ4Compressor;
import net.jpountz.lz4.LZ4Factory;
import net.jpountz.lz4.LZ4FastDecompressor;

import static lansaren.ember.journal.compression.archive.JournalArchive.*;

public final class JournalArchiveReader implements AutoCloseable {

    private final byte              flags;
    private final int               version;
    private final int               segmentCount;
    private final int               segmentSize;
    private final long              partitionSize;

    @Timestamp
    private final long              creationTime;

    private final int               partitionBegin;
    private final int               partitionEnd;

    private final int               snapshotPartition;
    private final long              snapshotPosition;

    private final long              snapshotCompressedSize;
    private final long              partitionCompressedSize;
    private final long              archiveSize;

    /**
     * Source holds raw entry bytes read from the channel and may carry the unfinished tail of an
     * entry between reads. Destination receives one decompressed entry at a time, and block wraps
     * it for handlers.
     */
    private final FileChannel       channel;
    private final LZ4FastDecompressor decompressor;

    private final ByteBuffer        source;
    private final ByteBuffer        destination;
    private final Buffer            block;

    /**
     * Equals HEADER_SIZE plus snapshotCompressedSize, so snapshot entries occupy the file from
     * offset 256 up to this position.
     */
    private final long              positionEndOfSnapshot;
    private final long              positionEndOfPartition;

    /**
     * File offset of the next byte to read, which counts bytes read into source, not bytes already
     * handed out.
     */
    private long                    position;

    public JournalArchiveReader(Path file) {
        this.channel = IoUtil.open(file, StandardOpenOption.READ);

        try {
            ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE);

            // A single read; a file shorter than 256 bytes yields fewer bytes, or -1 when it is
            // empty, and fails the check below.
            int headerSize = this.channel.read(header);

            if (headerSize != HEADER_SIZE) {
                throw new IllegalArgumentException("Header size doesn't match. " +
                    "Expected: " + HEADER_SIZE + ", but actual: " + headerSize);
            }

            // Absolute gets ignore the buffer's position, so no flip is needed after the read; the
            // heap buffer reads the header big-endian, as the writer wrote it.
            this.flags                  = header.get(FLAGS_OFFSET);
            this.version                = header.getInt(VERSION_OFFSET);
            this.segmentCount           = header.getInt(SEGMENT_COUNT_OFFSET);
            this.segmentSize            = header.getInt(SEGMENT_SIZE_OFFSET);
            this.partitionSize          = header.getLong(PARTITION_SIZE_OFFSET);
            this.creationTime           = header.getLong(CREATION_TIME_OFFSET);
            this.partitionBegin         = header.getInt(PARTITION_BEGIN_OFFSET);
            this.partitionEnd           = header.getInt(PARTITION_END_OFFSET);
            this.snapshotPartition      = header.getInt(SNAPSHOT_PARTITION_OFFSET);
            this.snapshotPosition       = header.getLong(SNAPSHOT_POSITION_OFFSET);

            this.snapshotCompressedSize     = header.getLong(SNAPSHOT_COMPRESSED_SIZE_OFFSET);
            this.partitionCompressedSize    = header.getLong(PARTITION_COMPRESSED_SIZE_OFFSET);
            this.archiveSize                = header.getLong(ARCHIVE_SIZE_OFFSET);

            long fileSize = this.channel.size();

            // archiveSize is the file size recorded when the writer closed, so a truncated or
            // partly written file fails here.
            if (fileSize != archiveSize) {
                throw new IllegalArgumentException("Archive size doesn't match. " +
                    "Expected: " + archiveSize + ", but actual: " + fileSize);
            }

            ByteOrder byteOrder = Journal.byteOrder(flags);

            // An archive is accepted only if the byte order derived from flags equals the
            // platform's native order.
            if (byteOrder != BitUtil.NATIVE_BYTE_ORDER) {
                throw new IllegalArgumentException("Archive byte order doesn't match. " +
                    "Expected: " + BitUtil.NATIVE_BYTE_ORDER + ", but actual: " + byteOrder);
            }

            LZ4Factory      factory         = LZ4Factory.fastestInstance();
            LZ4Compressor   compressor      = factory.fastCompressor();

            // The compressor exists only to size the buffer: the worst-case compressed size of a
            // full segment plus the 8 header bytes. The writer sizes its output the same way, so
            // one whole entry always fits in source.
            int sourceCapacity              = compressor.maxCompressedLength(this.segmentSize);
            sourceCapacity += ENTRY_HEADER_SIZE; // room for the entry header as well

            this.decompressor = factory.fastDecompressor();

            this.source         = BufferUtil.allocateDirectAligned(sourceCapacity, 128);
            // A block decompresses into at most segmentSize bytes, matching the writer's limit on
            // block length.
            this.destination    = ByteBuffer.allocateDirect(this.segmentSize);
            this.block          = new UnsafeBuffer(destination);

            // Reading the header already left the channel at offset 256, so position and the
            // channel agree.
            this.position           = HEADER_SIZE;
            this.positionEndOfSnapshot = position + this.snapshotCompressedSize;
            this.positionEndOfPartition = positionEndOfSnapshot + this.partitionCompressedSize;

        } catch (Throwable e) {
            // Closing here keeps a failed construction from leaving the channel open.
            CloseHelper.close(this.channel);

            throw LangUtil.rethrowUnchecked(e);
        }
    }

    //
    //  Header
    //

    public byte flags() {
        return flags;
    }

    public int version() {
        return version;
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

    @Timestamp
    public long creationTime() {
        return creationTime;
    }

    public int partitionBegin() {
        return partitionBegin;
    }

    public int partitionEnd() {
        return partitionEnd;
    }

    public int snapshotPartition() {
        return snapshotPartition;
    }

    public long snapshotPosition() {
        return snapshotPosition;
    }

    //
    //  Partition segments / Snapshot entry
    //

    public boolean hasSnapshot() {
        // A negative snapshot partition marks an archive without a snapshot.
        return snapshotPartition >= 0;
    }

    public long position() {
        return position;
    }

    public long positionEndOfSnapshot() {
        return positionEndOfSnapshot;
    }

    public long positionEndOfPartition() {
        return positionEndOfPartition;
    }

    public boolean readSnapshot(BlockHandler handler) {
        try {
            return doReadSnapshot(handler);
        } catch (Throwable e) {
            throw LangUtil.rethrowUnchecked(e);
        }
    }

    private boolean doReadSnapshot(BlockHandler handler) throws IOException {
        if (position >= positionEndOfSnapshot) {
            return false;
        }

        long available = positionEndOfSnapshot - position;

        // Clamps the read to the snapshot's end: with 1000 bytes of room but only 300 snapshot
        // bytes left, the limit allows just 300. Without it, partition bytes would be handed out
        // through readSnapshot. The compact in doHandle restores the limit to capacity afterwards.
        if (source.remaining() > available) {
            // do not read past the end of the snapshot
            source.limit(source.position() + (int)available);
        }

        int read = channel.read(source);

        // A read of 0 or -1 before the snapshot end means the file holds fewer bytes than the
        // header claims.
        if (read <= 0) {
            throw new IllegalArgumentException("Unexpected end of stream while reading snapshot");
        }

        position += read;

        doHandle(handler);

        return true;
    }

    public boolean readPartition(BlockHandler handler) {
        try {
            // Only IOException is wrapped here; runtime exceptions, for example from
            // decompression, pass through unchanged.
            return doReadPartition(handler);
        } catch (IOException e) {
            throw LangUtil.rethrowUnchecked(e);
        }
    }

    private boolean doReadPartition(BlockHandler handler) throws IOException {
        // No end bound: it reads until the end of the file, so snapshot entries not yet drained
        // would be passed to this handler as partition blocks. A read of 0 still returns true
        // without progress.
        int read = channel.read(source);

        if (read < 0) {
            return false;
        }

        position += read;

        doHandle(handler);

        return true;
    }

    private void doHandle(BlockHandler handler) {
        // Switches source from filling to draining: the limit becomes the number of bytes buffered
        // and the position returns to zero.
        source.flip();

        for (;;) {
            if (source.remaining() < ENTRY_HEADER_SIZE) {

                // Fewer than 8 bytes cannot hold the sizes; compact moves them to the front and
                // sets the position after them, ready for the next channel read.
                source.compact();
                break;
            }

            int offset          = source.position();
            int decompressedSize= source.getInt(offset + ENTRY_DECOMPRESSED_SIZE_OFFSET);
            int compressedSize  = source.getInt(offset + ENTRY_COMPRESSED_SIZE_OFFSET);
            int entrySize       = ENTRY_HEADER_SIZE + compressedSize;

            // For example, 100 bytes remain but the header gives compressedSize 200, so entrySize
            // is 208 and the entry waits for more data.
            if (source.remaining() < entrySize) {
                source.compact();
                break;
            }

            // Advancing first is safe because decompress takes absolute offsets and does not move
            // source's position.
            source.position(offset + entrySize);

            // The fast decompressor takes decompressedSize as the exact output length, so that
            // size must not exceed segmentSize, the capacity of destination.
            decompressor.decompress(source, offset + ENTRY_HEADER_SIZE, destination, 0, decompressedSize);

            // Block is overwritten by the next entry, so handlers must finish with it before
            // returning.
            handler.onBlock(block, 0, decompressedSize);
        }
    }

    @Override
    public void close() {
        CloseHelper.close(channel);
    }
}
