/*
 * Builds an archive file. The constructor creates the file, reserves the 256-byte header, and
 * positions the channel right after it; each writeSnapshot or writePartition call then
 * LZ4-compresses one block and appends it as an entry with its 8-byte size header. Running totals
 * of entry bytes are kept for each section, and close writes the header with those totals and the
 * final file size. All snapshot blocks must be written before any partition block, because the
 * reader finds the section boundary only from the header totals, and the header exists only once
 * close has run.
 */
package lansaren.ember.journal.compression.archive;

import lansaren.anvil.util.CloseHelper;
import lansaren.anvil.util.annotation.Timestamp;
import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.buffer.BufferUtil;
import lansaren.anvil.util.io.IoUtil;

import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;

import net.jpountz.lz4.LZ4Compressor;
import net.jpountz.lz4.LZ4Factory;

import static lansaren.anvil.util.LangUtil.rethrowUnchecked;
import static lansaren.anvil.util.io.IoUtil.createParentDirectories;
import static lansaren.anvil.util.io.IoUtil.open;
import static lansaren.ember.journal.compression.archive.JournalArchive.*;
import static java.nio.file.StandardOpenOption.CREATE;
import static java.nio.file.StandardOpenOption.WRITE;

public final class JournalArchiveWriter implements AutoCloseable {

    private final byte          flags;
    private final int           version;
    private final int           segmentCount;
    private final int           segmentSize;
    private final long          partitionSize;
    @Timestamp
    private final long          creationTime;
    private final int           partitionBegin;
    private final int           partitionEnd;
    private final long          snapshotPosition;
    private final int           snapshotPartition;

    private final FileChannel   channel;
    private final LZ4Compressor compressor;
    private final ByteBuffer    destination;
    private final ByteBuffer    source;

    /**
     * Running byte totals including entry headers, written into the header by close.
     */
    private long                snapshotCompressedSize;
    private long                partitionCompressedSize;

    public JournalArchiveWriter(
        byte flags,
        int version,
        int segmentCount, int segmentSize,
        long partitionSize,
        @Timestamp long creationTime,
        int partitionBegin, int partitionEnd,
        long snapshotPosition, int snapshotPartition,
        Path file
    ) {
        createParentDirectories(file);

        // Opened for writing and created if absent.
        FileChannel channel = open(file, CREATE, WRITE);

        try {
            IoUtil.resize(channel, HEADER_SIZE);
            // Entries start at offset 256, which is where the reader begins reading them.
            channel.position(HEADER_SIZE);
        } catch (Throwable e) {
            CloseHelper.close(channel);

            throw rethrowUnchecked(e);
        }

        LZ4Factory      factory         = LZ4Factory.fastestInstance();
        LZ4Compressor   compressor      = factory.fastCompressor();

        int destinationCapacity         = compressor.maxCompressedLength(segmentSize);
        // One worst-case compressed segment plus its entry header always fits, the same bound the
        // reader uses for its input buffer.
        destinationCapacity += ENTRY_HEADER_SIZE; // room for the entry header as well

        this.flags                          = flags;
        this.version                        = version;
        this.segmentCount                   = segmentCount;
        this.segmentSize                    = segmentSize;
        this.partitionSize                  = partitionSize;
        this.creationTime                   = creationTime;
        this.partitionBegin                 = partitionBegin;
        this.partitionEnd                   = partitionEnd;
        this.snapshotPosition               = snapshotPosition;
        this.snapshotPartition              = snapshotPartition;

        this.channel                        = channel;
        this.compressor                     = compressor;
        this.destination                    = BufferUtil.allocateDirectAligned(destinationCapacity, 128);
        // Holds one block, so blockLength must not exceed segmentSize.
        this.source                         = ByteBuffer.allocateDirect(segmentSize);
    }

    public int partitionBegin() {
        return partitionBegin;
    }

    public int partitionEnd() {
        return partitionEnd;
    }

    public void writeSnapshot(Buffer block, int blockOffset, int blockLength) {
        // Which section a block lands in depends only on the method called and on the order of
        // calls.
        snapshotCompressedSize += write(block, blockOffset, blockLength);
    }

    public void writePartition(Buffer block, int blockOffset, int blockLength) {
        partitionCompressedSize += write(block, blockOffset, blockLength);
    }

    @Override
    public void close() {
        try {
            writeHeader();
        } finally {
            // The channel is closed even if writing the header throws.
            CloseHelper.close(channel);
        }
    }

    // returns written entry size (entry header plus compressed block)
    private int write(Buffer block, int blockOffset, int blockLength) {
        // Copies the block into the direct source buffer at offset zero, overwriting the previous
        // block.
        block.getBytes(blockOffset, source, 0, blockLength);
        // The previous entry's write left the limit at its end; the compressor writes up to the capacity.
        destination.clear();

        // Output starts at offset 8, leaving space in front for the entry header that is filled in
        // once the size is known.
        int compressedSize = compressor.compress(source, 0, blockLength, destination,
            ENTRY_HEADER_SIZE, destination.capacity() - ENTRY_HEADER_SIZE
        );

        // For example, a 4096-byte block compressed to 1000 bytes gets header (4096, 1000); the
        // limit becomes 1008, and 1008 is added to the section total.
        destination.putInt(ENTRY_DECOMPRESSED_SIZE_OFFSET, blockLength);
        destination.putInt(ENTRY_COMPRESSED_SIZE_OFFSET, compressedSize);
        destination.position(0).limit(compressedSize + ENTRY_HEADER_SIZE);

        try {
            // A relative write, so the channel position advances past this entry, ready for the
            // next one.
            channel.write(destination);
        } catch (Throwable e) {
            rethrowUnchecked(e);
        }

        return compressedSize + ENTRY_HEADER_SIZE;
    }

    private void writeHeader() {
        try {
            // A heap buffer with default big-endian order and absolute puts, matching how the
            // reader parses the header.
            ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE);

            header.put(FLAGS_OFFSET, flags);
            header.putInt(VERSION_OFFSET, version);
            header.putInt(SEGMENT_COUNT_OFFSET, segmentCount);
            header.putInt(SEGMENT_SIZE_OFFSET, segmentSize);
            header.putLong(PARTITION_SIZE_OFFSET, partitionSize);
            header.putLong(CREATION_TIME_OFFSET, creationTime);
            header.putInt(PARTITION_BEGIN_OFFSET, partitionBegin);
            header.putInt(PARTITION_END_OFFSET, partitionEnd);
            header.putInt(SNAPSHOT_PARTITION_OFFSET, snapshotPartition);
            header.putLong(SNAPSHOT_POSITION_OFFSET, snapshotPosition);
            header.putLong(SNAPSHOT_COMPRESSED_SIZE_OFFSET, snapshotCompressedSize);
            header.putLong(PARTITION_COMPRESSED_SIZE_OFFSET, partitionCompressedSize);
            // The channel size at close covers the header and all entries; the reader rejects the
            // file if its actual size differs.
            header.putLong(ARCHIVE_SIZE_OFFSET, channel.size());

            // A positional write at offset zero, which leaves the channel's position unchanged.
            channel.write(header, 0);
        } catch (Throwable e) {
            rethrowUnchecked(e);
        }
    }
}
