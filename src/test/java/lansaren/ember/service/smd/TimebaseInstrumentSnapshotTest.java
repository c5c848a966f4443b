package lansaren.ember.service.smd;

import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.currency.xml.ResourceFileCurrencyMetadataProvider;
import lansaren.ember.message.smd.CurrencyUpdate;
import lansaren.ember.message.smd.InstrumentType;
import lansaren.ember.message.smd.InstrumentUpdate;
import lansaren.qsrv.hf.tickdb.pub.DXTickDB;
import lansaren.qsrv.hf.tickdb.pub.TickDBFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TimebaseInstrumentSnapshotTest {
    @TempDir
    Path dir;

    /** The last record of a symbol wins, the filter and unknown kinds drop records, ISO numbers become codes. */
    @Test
    void snapshotKeepsTheLastSelectedInstrumentOfEachSymbol() throws Exception {
        Files.write(dir.resolve("securities.txt"), Arrays.asList(
            "{\"time\":1,\"type\":\"Currency\",\"symbol\":\"EURUSD\",\"baseCurrency\":978,\"currency\":\"GBP\",\"exchangeId\":\"FX1\"}",
            "{\"time\":2,\"type\":\"Equity\",\"symbol\":\"IBM\",\"currency\":\"USD\",\"exchangeId\":\"OTHER\"}",
            "{\"time\":3,\"type\":\"Warrant\",\"symbol\":\"W1\",\"exchangeId\":\"FX1\"}",
            "{\"time\":4,\"type\":\"Currency\",\"symbol\":\"EURUSD\",\"baseCurrency\":978,\"currency\":840,\"exchangeId\":\"FX1\"}"));
        try (DXTickDB db = TickDBFactory.openFromUrl(dir.toUri().toString(), true)) {
            TimebaseInstrumentSnapshot snapshot = new TimebaseInstrumentSnapshot(db, "securities", "exchangeId = 'FX1'",
                symbol -> true, new ResourceFileCurrencyMetadataProvider());
            List<InstrumentUpdate> updates = new ArrayList<>();
            snapshot.forEach(updates::add);
            assertEquals(1, snapshot.size());
            CurrencyUpdate pair = (CurrencyUpdate) updates.get(0);
            assertEquals(InstrumentType.FX, pair.getInstrumentType());
            assertEquals(AlphanumericCodec.encode("EUR"), pair.getBaseCurrency());
            assertEquals(AlphanumericCodec.encode("USD"), pair.getCurrency());
        }
    }
}
