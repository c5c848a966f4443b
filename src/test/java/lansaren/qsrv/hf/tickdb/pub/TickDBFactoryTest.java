package lansaren.qsrv.hf.tickdb.pub;

import com.epam.deltix.dfp.Decimal64Utils;
import lansaren.qsrv.hf.pub.InstrumentMessage;
import lansaren.qsrv.hf.pub.InstrumentMessageInfo;
import lansaren.timebase.api.messages.AggressorSide;
import lansaren.timebase.api.messages.universal.PackageHeader;
import lansaren.timebase.api.messages.universal.TradeEntry;
import lansaren.util.concurrent.IntermittentlyAvailableCursor;
import lansaren.util.concurrent.NextResult;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TickDBFactoryTest {
    @TempDir
    Path dir;

    @Test
    void streamIsReadBackFromATimeOn() throws Exception {
        try (DXTickDB db = TickDBFactory.openFromUrl(dir.toUri().toString(), false)) {
            DXTickStream stream = db.createStream("trades");
            try (TickLoader<InstrumentMessageInfo> loader = stream.createLoader()) {
                loader.send(trade(1000, "BTCUSD", "100.5"));
                loader.send(trade(2000, "ETHUSD", "20"));
                loader.send(trade(3000, "BTCUSD", "101"));
            }
            assertTrue(Files.readAllLines(dir.resolve("trades.txt")).get(0).contains("\"price\":\"100.5\""));

            List<String> read = new ArrayList<>();
            try (TickCursor cursor = stream.select(2000, new SelectionOptions(), null, null)) {
                while (cursor.next()) {
                    PackageHeader message = (PackageHeader) cursor.getMessage();
                    TradeEntry entry = (TradeEntry) message.getEntries().get(0);
                    read.add(message.getTimeStampMs() + " " + message.getSymbol() + " " + Decimal64Utils.toString(entry.getPrice()) + " " + entry.getSide());
                }
            }
            assertEquals(List.of("2000 ETHUSD 20 SELL", "3000 BTCUSD 101 SELL"), read);

            SelectionOptions reversed = new SelectionOptions();
            reversed.setReversed(true);
            try (TickCursor cursor = db.select(2500, reversed, null, new CharSequence[]{"BTCUSD"}, stream)) {
                assertTrue(cursor.next());
                assertEquals(1000, cursor.getMessage().getTimeStampMs());
                assertFalse(cursor.next());
            }
        }
    }

    @Test
    void truncatingLoaderReplacesMessagesFromItsFirstTime() throws Exception {
        try (DXTickDB db = TickDBFactory.openFromUrl(dir.toUri().toString(), false)) {
            DXTickStream stream = db.createStream("trades");
            try (TickLoader<InstrumentMessageInfo> loader = stream.createLoader()) {
                loader.send(trade(1000, "A", "1"));
                loader.send(trade(2000, "A", "2"));
            }
            try (TickLoader<InstrumentMessageInfo> loader = stream.createLoader(new LoadingOptions(LoadingOptions.WriteMode.TRUNCATE))) {
                loader.send(trade(1500, "A", "3"));
            }
            List<Long> times = new ArrayList<>();
            try (TickCursor cursor = stream.select(Long.MIN_VALUE, new SelectionOptions(), null, null)) {
                while (cursor.next()) {
                    times.add(cursor.getMessage().getTimeStampMs());
                }
            }
            assertEquals(List.of(1000L, 1500L), times);
        }
    }

    @Test
    void liveCursorSeesWhatAnotherHandleAppends() throws Exception {
        String url = dir.toUri().toString();
        try (DXTickDB reader = TickDBFactory.openFromUrl(url, true);
             DXTickDB writer = TickDBFactory.openFromUrl(url, false)) {
            DXTickStream stream = writer.createStream("live");
            try (TickLoader<InstrumentMessageInfo> loader = stream.createLoader()) {
                loader.send(trade(1000, "A", "1"));
            }
            TickCursor cursor = reader.select(1000, new SelectionOptions(false, true), null, null, reader.getStream("live"));
            IntermittentlyAvailableCursor live = (IntermittentlyAvailableCursor) cursor;
            assertEquals(NextResult.OK, live.nextIfAvailable());
            assertEquals(NextResult.UNAVAILABLE, live.nextIfAvailable());

            try (TickLoader<InstrumentMessageInfo> loader = writer.getStream("live").createLoader()) {
                loader.send(trade(2000, "B", "2"));
            }
            assertTrue(cursor.next());
            InstrumentMessage message = cursor.getMessage();
            assertEquals("B", message.getSymbol().toString());

            try (TickLoader<InstrumentMessageInfo> loader = stream.createLoader(new LoadingOptions(LoadingOptions.WriteMode.TRUNCATE))) {
                loader.send(trade(500, "C", "3"));
            }
            assertThrows(StreamTruncatedException.class, live::nextIfAvailable);
            assertThrows(IllegalStateException.class, () -> reader.getStream("live").createLoader());
        }
    }

    private static PackageHeader trade(long time, String symbol, String price) {
        TradeEntry entry = new TradeEntry();
        entry.setPrice(Decimal64Utils.parse(price));
        entry.setSize(Decimal64Utils.parse("1"));
        entry.setSide(AggressorSide.SELL);
        PackageHeader header = new PackageHeader();
        header.setTimeStampMs(time);
        header.setSymbol(symbol);
        header.getEntries().add(entry);
        return header;
    }
}
