// Stand-in for the anvil journal library: writes the raw bytes of a snapshot file, block by block.
package lansaren.anvil.journal.snapshot;

import lansaren.anvil.util.buffer.Buffer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public final class JournalSnapshotBlockWriter implements AutoCloseable {
    private final FileChannel channel;

    public JournalSnapshotBlockWriter(Path file) {
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            this.channel = FileChannel.open(file, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void write(Buffer buffer, int offset, int length) {
        ByteBuffer bytes = ByteBuffer.allocate(length);
        buffer.getBytes(offset, bytes, 0, length);
        try {
            while (bytes.hasRemaining()) channel.write(bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void close() {
        try {
            channel.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
