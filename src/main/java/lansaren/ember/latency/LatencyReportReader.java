/*
 * Reads latency reports from a memory-mapped file using a begin/end report-number check. The file
 * has a 1024-byte header, then a begin report number, nine 8-byte values and an end report number.
 * `read` copies these values and accepts them only when the two report numbers match; otherwise it
 * retries for up to one second.
 */
package lansaren.ember.latency;

import lansaren.anvil.util.LangUtil;
import lansaren.anvil.util.UnsafeAccess;
import lansaren.anvil.util.buffer.AtomicBuffer;
import lansaren.anvil.util.buffer.UnsafeBuffer;
import lansaren.anvil.util.io.IoUtil;

import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public final class LatencyReportReader implements AutoCloseable {

    private static final int READ_TIMEOUT_MS = 1000;

    private static final int HEADER_LENGTH = 1024;

    /**
     * With the header of 1024 bytes, the begin number sits at 1024, `p0` at 1032 and the interval
     * at 1096, the end number at 1104, and the minimum file size is 1112.
     */
    private static final int REPORT_NUMBER_BEGIN_OFFSET = HEADER_LENGTH;
    private static final int P0_OFFSET = REPORT_NUMBER_BEGIN_OFFSET + 8;
    private static final int P50_OFFSET = P0_OFFSET + 8;
    private static final int P90_OFFSET = P50_OFFSET + 8;
    private static final int P99_OFFSET = P90_OFFSET + 8;
    private static final int P99D9_OFFSET = P99_OFFSET + 8;
    private static final int P99D99_OFFSET = P99D9_OFFSET + 8;
    private static final int P100_OFFSET = P99D99_OFFSET + 8;
    private static final int RECORD_COUNT_OFFSET = P100_OFFSET + 8;
    private static final int INTERVAL_NS_OFFSET = RECORD_COUNT_OFFSET + 8;
    private static final int REPORT_NUMBER_END_OFFSET = INTERVAL_NS_OFFSET + 8;

    private static final int MIN_FILE_SIZE = REPORT_NUMBER_END_OFFSET + 8;


    private final MappedByteBuffer byteBuffer;
    private final AtomicBuffer buffer;

    public LatencyReportReader(String file) {
        this(Paths.get(file));
    }

    public LatencyReportReader(Path file) {
        try (FileChannel channel = FileChannel.open(file, StandardOpenOption.READ, StandardOpenOption.WRITE)) {
            checkFileSize(channel);
            // Only the first `MIN_FILE_SIZE` bytes are mapped, which covers the header and the
            // report fields.
            this.byteBuffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, MIN_FILE_SIZE);
            this.buffer = new UnsafeBuffer(byteBuffer);
        } catch (Throwable e) {
            throw LangUtil.rethrowUnchecked(e);
        }
    }

    public void read(LatencyReport latencyReport) {
        AtomicBuffer buffer = this.buffer;
        long deadlineMs = System.currentTimeMillis() + READ_TIMEOUT_MS;

        do {
            // The end number is read first and the begin number last. Equal values mean the report
            // number did not change while the fields were copied, so the copy belongs to one
            // report.
            long reportNumberEnd = buffer.getLongVolatile(REPORT_NUMBER_END_OFFSET);
            long p0 = buffer.getLong(P0_OFFSET);
            long p50 = buffer.getLong(P50_OFFSET);
            long p90 = buffer.getLong(P90_OFFSET);
            long p99 = buffer.getLong(P99_OFFSET);
            long p99d9 = buffer.getLong(P99D9_OFFSET);
            long p99d99 = buffer.getLong(P99D99_OFFSET);
            long p100 = buffer.getLong(P100_OFFSET);
            long recordCount = buffer.getLong(RECORD_COUNT_OFFSET);
            long intervalNs = buffer.getLong(INTERVAL_NS_OFFSET);

            // Keeps the field loads from being reordered after the begin-number load, which the
            // consistency check depends on.
            UnsafeAccess.UNSAFE.loadFence();

            long reportNumberBegin = buffer.getLongVolatile(REPORT_NUMBER_BEGIN_OFFSET);

            // On a mismatch the loop retries until the deadline; if it never matches within 1000
            // ms, the read ends with an exception.
            if (reportNumberBegin == reportNumberEnd) {
                latencyReport.setP0(p0);
                latencyReport.setP50(p50);
                latencyReport.setP90(p90);
                latencyReport.setP99(p99);
                latencyReport.setP99d9(p99d9);
                latencyReport.setP99d99(p99d99);
                latencyReport.setP100(p100);
                latencyReport.setRecordCount(recordCount);
                latencyReport.setIntervalNs(intervalNs);
                latencyReport.setReportNumber(reportNumberBegin);
                return;
            }
        } while(System.currentTimeMillis() < deadlineMs);

        throw new IllegalStateException("Read timeout");
    }

    @Override
    public void close() {
        IoUtil.unmap(byteBuffer);
        // Wrapping a zero-length region leaves the buffer no longer pointing at the unmapped
        // memory.
        buffer.wrap(0, 0);
    }

    private static void checkFileSize(FileChannel channel) throws IOException {
        long fileSize = channel.size();

        // A shorter file would leave the report fields outside the mapped region.
        if (fileSize < MIN_FILE_SIZE) {
            throw new IOException("Expected min file size: " + MIN_FILE_SIZE + ", but actual: " + fileSize);
        }
    }
}
