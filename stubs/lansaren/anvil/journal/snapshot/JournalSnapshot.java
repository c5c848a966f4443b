// Stand-in for the anvil journal library: snapshot files "NNNNNNNNNN.snapshot", each holding the state of the journal up to the end of partition NNNNNNNNNN.
package lansaren.anvil.journal.snapshot;

import lansaren.anvil.journal.Journal;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

/**
 * A snapshot file is a 64-byte header (magic, flags, journal version, the journal position the partitions resume
 * from, creation time) followed by records framed as in the partitions.
 */
public final class JournalSnapshot {
    public static final String SUFFIX = ".snapshot";
    public static final int HEADER = 64;
    public static final int MAGIC = 0x534E4150;
    public static final int FLAGS_OFFSET = 4;
    public static final int VERSION_OFFSET = 8;
    public static final int POSITION_OFFSET = 16;
    public static final int TIMESTAMP_OFFSET = 24;

    private JournalSnapshot() {
    }

    public static Path snapshot(Path directory, int partition) {
        return directory.resolve(String.format("%010d", partition) + SUFFIX);
    }

    public static int partition(Path snapshot) {
        String name = snapshot.getFileName().toString();
        return Integer.parseInt(name.substring(0, name.length() - SUFFIX.length()));
    }

    public static boolean isSnapshot(Path file) {
        String name = file.getFileName().toString();
        return name.length() == 10 + SUFFIX.length() && name.endsWith(SUFFIX) && name.substring(0, 10).chars().allMatch(Character::isDigit);
    }

    /** The snapshot files of the folder, from the earliest partition to the latest. */
    public static List<Path> snapshots(Path directory) {
        List<Path> result = new ArrayList<>();
        for (Path file : Journal.list(directory)) {
            if (isSnapshot(file)) result.add(file);
        }
        return result;
    }

    public static void checkHeader(ByteBuffer header, Path file) {
        if (header.position() < HEADER || header.getInt(0) != MAGIC) throw new IllegalStateException("Not a journal snapshot: " + file);
    }

    public static boolean checksum(Path file) {
        try (FileChannel channel = FileChannel.open(file, StandardOpenOption.READ)) {
            ByteBuffer header = ByteBuffer.allocate(HEADER).order(ByteOrder.nativeOrder());
            while (header.hasRemaining() && channel.read(header) > 0) ;
            checkHeader(header, file);
            return Journal.checksum(header.get(FLAGS_OFFSET));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
