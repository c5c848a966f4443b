// Stand-in for the anvil journal library: writes raw journal bytes, block by block, into a new journal folder from a start position on.
package lansaren.anvil.journal;

import lansaren.anvil.util.buffer.Buffer;

import java.nio.ByteBuffer;
import java.nio.file.Path;

public class JournalBlockWriter extends JournalWriterBase {
    private final ByteBuffer block;

    public JournalBlockWriter(Path directory, int version, int segmentCount, int segmentSize, long partitionSize,
                              long creationTime, boolean checksum, long startPosition) {
        super(create(directory, version, segmentCount, segmentSize, partitionSize, creationTime, checksum, startPosition));
        this.block = ByteBuffer.allocateDirect(segmentSize);
    }

    private static Path create(Path directory, int version, int segmentCount, int segmentSize, long partitionSize,
                               long creationTime, boolean checksum, long startPosition) {
        if (Journal.exists(directory)) throw new IllegalArgumentException("Journal exists: " + directory);
        JournalMeta.create(directory, Journal.flags(checksum), version, segmentCount, segmentSize, partitionSize, creationTime, startPosition);
        return directory;
    }

    /** Appends a block that lies within one segment. */
    public void write(Buffer buffer, int offset, int length) {
        if (length > segmentRemaining()) throw new IllegalArgumentException("Block crosses a segment: " + length);
        block.clear();
        buffer.getBytes(offset, block, 0, length);
        block.limit(length);
        put(block);
        position += length;
        meta.commit(position);
    }
}
