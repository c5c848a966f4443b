// Stand-in for the anvil journal library: file layout and position arithmetic of a journal folder (meta file, partition files of segments).
package lansaren.anvil.journal;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.CRC32;

/**
 * A journal folder holds "journal.meta", partition files "NNNNNNNNNN.partition" of partitionSize bytes each,
 * snapshot files and fence files. A record is a frame [int frameLength][int type][int crc32] + payload and never
 * crosses a segment; the rest of a segment too short for the next frame is skipped (with a padding frame when a
 * header fits). Positions are byte offsets in the endless stream of partitions.
 */
public final class Journal {
    public static final int FRAME_HEADER = 12;
    public static final int PADDING_TYPE = Integer.MIN_VALUE;

    static final String META_FILE = "journal.meta";
    static final String PARTITION_SUFFIX = ".partition";

    static final byte CHECKSUM_FLAG = 1;
    static final byte BIG_ENDIAN_FLAG = 2;

    private Journal() {
    }

    public static boolean exists(Path directory) {
        return Files.exists(metaFile(directory));
    }

    public static Path metaFile(Path directory) {
        return directory.resolve(META_FILE);
    }

    public static Path partitionFile(Path directory, int partition) {
        return directory.resolve(String.format("%010d", partition) + PARTITION_SUFFIX);
    }

    /** Partition numbers of the partition files in the folder, sorted. */
    public static List<Integer> partitions(Path directory) {
        List<Integer> result = new ArrayList<>();
        for (Path file : list(directory)) {
            Integer partition = partitionNumber(file);
            if (partition != null) result.add(partition);
        }
        result.sort(null);
        return result;
    }

    /** The partition number of a partition file's name, or null for another file. */
    public static Integer partitionNumber(Path file) {
        String name = file.getFileName().toString();
        if (!name.endsWith(PARTITION_SUFFIX) || name.length() != 10 + PARTITION_SUFFIX.length()) return null;
        String digits = name.substring(0, 10);
        return digits.chars().allMatch(Character::isDigit) ? Integer.valueOf(digits) : null;
    }

    public static List<Path> list(Path directory) {
        if (!Files.isDirectory(directory)) return new ArrayList<>();
        try (Stream<Path> files = Files.list(directory)) {
            List<Path> result = new ArrayList<>();
            files.sorted().forEach(result::add);
            return result;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static byte flags(boolean checksum) {
        byte flags = checksum ? CHECKSUM_FLAG : 0;
        return ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN ? (byte) (flags | BIG_ENDIAN_FLAG) : flags;
    }

    public static boolean checksum(byte flags) {
        return (flags & CHECKSUM_FLAG) != 0;
    }

    public static ByteOrder byteOrder(byte flags) {
        return (flags & BIG_ENDIAN_FLAG) != 0 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
    }

    public static int partition(long position, int partitionShift) {
        return (int) (position >>> partitionShift);
    }

    public static int segmentShift(int segmentSize) {
        return shift(segmentSize, "Segment size");
    }

    public static int partitionShift(long partitionSize) {
        return shift(partitionSize, "Partition size");
    }

    private static int shift(long size, String name) {
        if (size <= 0 || Long.bitCount(size) != 1) throw new IllegalArgumentException(name + " is not a power of 2: " + size);
        return Long.numberOfTrailingZeros(size);
    }

    public static int segment(long position, int segmentShift) {
        return (int) (position >>> segmentShift);
    }

    public static int segmentOffset(long position, int segmentMask) {
        return (int) (position & segmentMask);
    }

    /** A tail packs the segment number (high 32 bits) and the write offset in it (low 32 bits). */
    public static long tail(int segment, int segmentOffset) {
        return ((long) segment << 32) | (segmentOffset & 0xFFFFFFFFL);
    }

    public static int segment(long tail) {
        return (int) (tail >>> 32);
    }

    public static int segmentOffset(long tail) {
        return (int) tail;
    }

    public static long position(long tail, int segmentShift, int segmentSize) {
        return ((long) segment(tail) << segmentShift) + Math.min(segmentOffset(tail), segmentSize);
    }

    public static int checksum(ByteBuffer buffer, int offset, int length) {
        CRC32 crc = new CRC32();
        ByteBuffer slice = buffer.duplicate();
        slice.limit(offset + length).position(offset);
        crc.update(slice);
        return (int) crc.getValue();
    }

    static void check(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }
}
