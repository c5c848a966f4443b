/*
 * Runs ManualVolumeReporter's main to load a CSV of exchange volumes into a file-backed timebase.
 * It then builds a volume-tracking fee schedule lookup over the default volume stream and checks
 * that the stored volumes move CME, and not SIM, to the higher tier. The second test feeds a CSV
 * with an unparseable timestamp and expects main to throw without the timebase directory being
 * created.
 */
package lansaren.ember.app.fee.tb;

import com.epam.deltix.dfp.Decimal64Utils;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.ember.service.fees.ExchangeFeesProvider;
import lansaren.ember.service.fees.FeeSchedule;
import lansaren.ember.service.fees.FeeScheduleEntry;
import lansaren.qsrv.hf.tickdb.pub.DXTickDB;
import lansaren.qsrv.hf.tickdb.pub.TickDBFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ManualVolumeReporterTest {
    @TempDir
    Path dir;

    /** The stored volumes put CME over the 1000 tier of a volume-tracking fee schedule. */
    @Test
    void storedVolumesSelectTheFeeTier() throws Exception {
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        Path csv = dir.resolve("volumes.csv");
        // The two CME rows sum to 700 + 500.5 = 1200.5, and the blank line between them must be
        // skipped. The dates are computed from today in UTC, so the rows are always recent when
        // the test runs.
        Files.write(csv, Arrays.asList("timestamp,symbol,volume", today.minusDays(2) + " 00:00:00,CME,700", "",
            today.minusDays(1) + " 00:00:00,CME,500.5"));
        String url = dir.resolve("tb").toUri().toString();
        // The arguments are the timebase URL, then the CSV path.
        ManualVolumeReporter.main(new String[]{url, csv.toString()});

        VolumeTrackingFeeScheduleLookupFactory factory = new VolumeTrackingFeeScheduleLookupFactory();
        // The lookup reads the same default stream key that the reporter wrote to.
        factory.setStreams(Collections.singletonList(TradeVolumeTrackingUtils.DEFAULT_TRADE_VOLUME_STREAM_KEY));
        try (DXTickDB db = TickDBFactory.openFromUrl(url, true)) {
            ExchangeFeesProvider provider = factory.create(db, Thread::new);
            provider.register(AlphanumericCodec.encode("CME"), schedule());
            // Both exchanges get the same two-tier schedule, and only CME has stored volume.
            provider.register(AlphanumericCodec.encode("SIM"), schedule());
            // CME's 1200.5 reaches the 1000 tier, and the expected 0.0008 is that tier's 0.08
            // divided by 100. SIM stays on the base tier, where 0.1 becomes 0.001.
            assertEquals("0.0008", Decimal64Utils.toString(provider.getFeeSchedule(AlphanumericCodec.encode("CME")).getTakerFee("X")));
            assertEquals("0.001", Decimal64Utils.toString(provider.getFeeSchedule(AlphanumericCodec.encode("SIM")).getTakerFee("X")));
            provider.close();
        }
    }

    @Test
    void badLineStoresNothing() throws Exception {
        Path csv = dir.resolve("bad.csv");
        // The second line is valid, but "yesterday" cannot be parsed as a timestamp. The test
        // expects even the valid row not to be stored.
        Files.write(csv, Arrays.asList("timestamp,symbol,volume", "2024-01-02 00:00:00,CME,700", "yesterday,CME,1"));
        String url = dir.resolve("tb").toUri().toString();
        assertThrows(Exception.class, () -> ManualVolumeReporter.main(new String[]{url, csv.toString()}));
        assertEquals(false, Files.exists(dir.resolve("tb")));
    }

    /**
     * The base tier leaves its trading volume unset, and the second tier starts at a volume of
     * 1000.
     */
    private static FeeSchedule schedule() {
        FeeScheduleEntry low = new FeeScheduleEntry();
        low.setTakerFee(Decimal64Utils.parse("0.1"));
        low.setMakerFee(Decimal64Utils.parse("0.05"));
        FeeScheduleEntry high = new FeeScheduleEntry();
        high.setTradingVolume(1000);
        high.setTakerFee(Decimal64Utils.parse("0.08"));
        high.setMakerFee(Decimal64Utils.parse("0.04"));
        FeeSchedule schedule = new FeeSchedule();
        schedule.setFees(Arrays.asList(low, high));
        return schedule;
    }
}
