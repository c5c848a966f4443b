// Stand-in for the anvil journal library: appends (type, bytes) records to a journal folder, creating it when it has no meta file.
package lansaren.anvil.journal;

import lansaren.anvil.util.buffer.MutableBuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;

public class JournalWriter extends JournalWriterBase {
    private final ByteBuffer frame;

    public JournalWriter(Path directory, int version, int segmentCount, int segmentSize, long partitionSize, long creationTime, boolean checksum) {
        this(create(directory, version, segmentCount, segmentSize, partitionSize, creationTime, checksum));
    }

    public JournalWriter(Path directory) {
        super(directory);
        this.frame = ByteBuffer.allocateDirect(segmentSize).order(ByteOrder.nativeOrder());
    }

    private static Path create(Path directory, int version, int segmentCount, int segmentSize, long partitionSize, long creationTime, boolean checksum) {
        if (version < 1 || version > 24) throw new IllegalArgumentException("Unsupported journal version: " + version);
        if (!Journal.exists(directory)) {
            JournalMeta.create(directory, Journal.flags(checksum), version, segmentCount, segmentSize, partitionSize, creationTime, 0);
        }
        return directory;
    }

    public int maxMessageLength() {
        return segmentSize - Journal.FRAME_HEADER;
    }

    public void write(int messageType, MutableBuffer buffer, int offset, int length) {
        int frameLength = Journal.FRAME_HEADER + length;
        if (length < 0 || frameLength > segmentSize) {
            throw new IllegalArgumentException("Message length " + length + " exceeds maximum " + maxMessageLength());
        }
        int remaining = segmentRemaining();
        if (frameLength > remaining) {
            if (remaining >= Journal.FRAME_HEADER) {
                frame.clear();
                frame.putInt(remaining).putInt(Journal.PADDING_TYPE).putInt(0).flip();
                put(frame);
            }
            position += remaining;
        }
        frame.clear();
        frame.putInt(frameLength).putInt(messageType).putInt(0);
        buffer.getBytes(offset, frame, Journal.FRAME_HEADER, length);
        if (checksum) frame.putInt(8, Journal.checksum(frame, Journal.FRAME_HEADER, length));
        frame.limit(frameLength).position(0);
        put(frame);
        position += frameLength;
        meta.commit(position);
    }
}
