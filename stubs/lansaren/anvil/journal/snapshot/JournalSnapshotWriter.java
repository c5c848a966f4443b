// Stand-in for the anvil journal library: writes the records of a new snapshot file.
package lansaren.anvil.journal.snapshot;

import lansaren.anvil.journal.Journal;
import lansaren.anvil.util.buffer.MutableBuffer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public final class JournalSnapshotWriter implements AutoCloseable {
    private final FileChannel channel;
    private final ByteBuffer frame;
    private final boolean checksum;

    public JournalSnapshotWriter(Path file, int version, long position, long timestamp, int segmentSize, boolean checksum) {
        this.checksum = checksum;
        this.frame = ByteBuffer.allocateDirect(segmentSize).order(ByteOrder.nativeOrder());
        try {
            this.channel = FileChannel.open(file, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
            ByteBuffer header = ByteBuffer.allocate(JournalSnapshot.HEADER).order(ByteOrder.nativeOrder());
            header.putInt(0, JournalSnapshot.MAGIC);
            header.put(JournalSnapshot.FLAGS_OFFSET, Journal.flags(checksum));
            header.putInt(JournalSnapshot.VERSION_OFFSET, version);
            header.putLong(JournalSnapshot.POSITION_OFFSET, position);
            header.putLong(JournalSnapshot.TIMESTAMP_OFFSET, timestamp);
            write(header);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int maxMessageLength() {
        return frame.capacity() - Journal.FRAME_HEADER;
    }

    public void write(int messageType, MutableBuffer buffer, int offset, int length) {
        if (length < 0 || length > maxMessageLength()) throw new IllegalArgumentException("Message length " + length + " exceeds maximum " + maxMessageLength());
        frame.clear();
        frame.putInt(Journal.FRAME_HEADER + length).putInt(messageType).putInt(0);
        buffer.getBytes(offset, frame, Journal.FRAME_HEADER, length);
        if (checksum) frame.putInt(8, Journal.checksum(frame, Journal.FRAME_HEADER, length));
        frame.limit(Journal.FRAME_HEADER + length).position(0);
        write(frame);
    }

    private void write(ByteBuffer bytes) {
        try {
            while (bytes.hasRemaining()) channel.write(bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void close() {
        try {
            channel.force(true);
            channel.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
