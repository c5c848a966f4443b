/*
 * Fixed byte layout of a journal archive, shared by the reader and writer: a 256-byte header at
 * file offset zero with each field at its own offset, followed by entries. Each entry starts with
 * an 8-byte header holding the decompressed and compressed sizes as ints.
 */
package lansaren.ember.journal.compression.archive;

public final class JournalArchive {

    public static final int HEADER_SIZE = 256;

    public static final int FLAGS_OFFSET                = 0;
    public static final int VERSION_OFFSET              = 4;
    public static final int SEGMENT_COUNT_OFFSET        = 8;
    public static final int SEGMENT_SIZE_OFFSET         = 12;
    public static final int PARTITION_SIZE_OFFSET       = 16;

    public static final int CREATION_TIME_OFFSET        = 24;

    public static final int PARTITION_BEGIN_OFFSET      = 52;
    public static final int PARTITION_END_OFFSET        = 56;

    public static final int SNAPSHOT_PARTITION_OFFSET   = 60;
    public static final int SNAPSHOT_POSITION_OFFSET    = 64;

    /**
     * Both compressed sizes count entry headers as well as compressed bytes. Snapshot entries come
     * first after the header, then partition entries.
     */
    public static final int SNAPSHOT_COMPRESSED_SIZE_OFFSET     = 112;
    public static final int PARTITION_COMPRESSED_SIZE_OFFSET    = 120;
    public static final int ARCHIVE_SIZE_OFFSET                 = 128;

    public static final int ENTRY_HEADER_SIZE               = 8;
    public static final int ENTRY_DECOMPRESSED_SIZE_OFFSET  = 0;
    public static final int ENTRY_COMPRESSED_SIZE_OFFSET    = 4;
}
