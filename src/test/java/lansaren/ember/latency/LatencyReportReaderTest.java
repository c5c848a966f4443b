/*
 * Builds report files in native byte order, holding a begin number, nine values and an end number
 * after a 1024-byte prefix. The reader accepts a report whose begin and end numbers match and
 * fails when they differ.
 */
package lansaren.ember.latency;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class LatencyReportReaderTest {

    static Path writeReport(Path dir, long begin, long end) throws Exception {
        // 1112 bytes is the 1024-byte prefix plus 11 longs of 8 bytes.
        final ByteBuffer data = ByteBuffer.allocate(1112).order(ByteOrder.nativeOrder());
        // The first 1024 bytes stay zero.
        data.position(1024);
        data.putLong(begin);
        for (long value : new long[]{100, 200, 300, 400, 500, 600, 700, 42, 2_000_000_000L})
            data.putLong(value);
        data.putLong(end);
        return Files.write(dir.resolve("latency.report"), data.array());
    }

    @Test
    void readsAConsistentReport(@TempDir Path dir) throws Exception {
        final LatencyReport report = new LatencyReport();
        try (LatencyReportReader reader = new LatencyReportReader(writeReport(dir, 5, 5))) {
            reader.read(report);
        }
        assertEquals(5, report.getReportNumber());
        assertEquals(100, report.getP0());
        assertEquals(400, report.getP99());
        assertEquals(700, report.getP100());
        assertEquals(42, report.getRecordCount());
        assertEquals(2_000_000_000L, report.getIntervalNs());
    }

    @Test
    void aReportBeingWrittenTimesOut(@TempDir Path dir) throws Exception {
        // Begin 6 and end 5 differ, so the read throws IllegalStateException.
        try (LatencyReportReader reader = new LatencyReportReader(writeReport(dir, 6, 5))) {
            assertThrows(IllegalStateException.class, () -> reader.read(new LatencyReport()));
        }
    }

    @Test
    void aShortFileIsRejected(@TempDir Path dir) throws Exception {
        // 1111 bytes, one short of a full report, so opening the reader throws IOException.
        final Path file = Files.write(dir.resolve("short.report"), new byte[1111]);
        assertThrows(java.io.IOException.class, () -> new LatencyReportReader(file));
    }
}
