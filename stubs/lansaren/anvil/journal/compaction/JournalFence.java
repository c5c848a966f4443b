// Stand-in for the anvil journal library: a reader's fence file; the compacter deletes no partition from the fence's partition on.
package lansaren.anvil.journal.compaction;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * The file holds a magic number, the partition (int) and the sequence (long) in big-endian order.
 */
public final class JournalFence implements AutoCloseable {
    public static final String SUFFIX = ".fence";
    private static final int MAGIC = 0x46454E43;
    private static final int SIZE = 16;

    private final Path file;
    private final FileChannel channel;
    private final ByteBuffer bytes = ByteBuffer.allocate(SIZE);
    private int partition;
    private long sequence;

    private JournalFence(Path file, boolean create, boolean readOnly) {
        this.file = file;
        try {
            if (create) Files.createDirectories(file.toAbsolutePath().getParent());
            this.channel = create ? FileChannel.open(file, StandardOpenOption.CREATE_NEW, StandardOpenOption.READ, StandardOpenOption.WRITE) :
                    readOnly ? FileChannel.open(file, StandardOpenOption.READ) : FileChannel.open(file, StandardOpenOption.READ, StandardOpenOption.WRITE);
            if (!create) {
                while (bytes.hasRemaining() && channel.read(bytes, bytes.position()) > 0) ;
                if (bytes.position() != SIZE || bytes.getInt(0) != MAGIC) {
                    channel.close();
                    throw new IllegalStateException("Bad fence file: " + file);
                }
                partition = bytes.getInt(4);
                sequence = bytes.getLong(8);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static boolean exists(Path file) {
        return Files.exists(file);
    }

    public static JournalFence createExisting(Path file, boolean readOnly) {
        return new JournalFence(file, false, readOnly);
    }

    public static JournalFence createNew(Path file, int partition) {
        return createNew(file, partition, 0);
    }

    public static JournalFence createNew(Path file, int partition, long sequence) {
        JournalFence fence = new JournalFence(file, true, false);
        fence.partition = partition;
        fence.sequence = sequence;
        fence.store();
        return fence;
    }

    public Path file() {
        return file;
    }

    public int partition() {
        return partition;
    }

    public void partition(int partition) {
        this.partition = partition;
        store();
    }

    public long sequence() {
        return sequence;
    }

    public void sequence(long sequence) {
        this.sequence = sequence;
        store();
    }

    private void store() {
        bytes.clear();
        bytes.putInt(MAGIC).putInt(partition).putLong(sequence).flip();
        try {
            while (bytes.hasRemaining()) channel.write(bytes, bytes.position());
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
