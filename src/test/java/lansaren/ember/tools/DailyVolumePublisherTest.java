/*
 * Sets up a tb directory with three currency securities and one EURUSD FX trade, and a journal
 * holding two filled orders from yesterday. The publisher is then run three times on the same
 * journal. A dry run must write no volume. The first real run must write one line whose USD volume
 * converts the EUR trade at the FX price. A second real run must leave the file unchanged.
 */
package lansaren.ember.tools;

import com.epam.deltix.dfp.Decimal64Utils;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigResolveOptions;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.ember.app.EmberAppHelper;
import lansaren.ember.journal.reader.EmberBinaryJournalReader;
import lansaren.ember.journal.writer.EmberBinaryJournalWriter;
import lansaren.ember.message.trade.MutableOrderNewRequest;
import lansaren.ember.message.trade.MutableOrderTradeReportEvent;
import lansaren.ember.message.trade.OrderStatus;
import lansaren.ember.message.trade.Side;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DailyVolumePublisherTest {
    @TempDir
    Path dir;

    /** A EUR trade is converted at the last FX trade before it; a second run resumes and adds nothing. */
    @Test
    void writesYesterdaysVolumeOnceAndOnlyWithoutDryRun() throws Exception {
        // Start of yesterday in epoch millis: today's day number minus one, times 86,400,000 ms
        // per day.
        long yesterday = (System.currentTimeMillis() / 86_400_000L - 1) * 86_400_000L;
        Path tb = Files.createDirectories(dir.resolve("tb"));
        // BTCUSD and EURUSD are quoted in USD and ETHEUR in EUR, so only the ETH trade needs
        // conversion.
        Files.write(tb.resolve("securities.txt"), Arrays.asList(
            "{\"time\":0,\"type\":\"Currency\",\"symbol\":\"BTCUSD\",\"baseCurrency\":\"BTC\",\"currency\":\"USD\"}",
            "{\"time\":0,\"type\":\"Currency\",\"symbol\":\"EURUSD\",\"baseCurrency\":\"EUR\",\"currency\":\"USD\"}",
            "{\"time\":0,\"type\":\"Currency\",\"symbol\":\"ETHEUR\",\"baseCurrency\":\"ETH\",\"currency\":\"EUR\"}"));
        // One EURUSD trade at 1.1, one second into yesterday, before both journaled trades, so it
        // is the rate applied to the ETHEUR trade.
        Files.write(tb.resolve("fx.txt"), Collections.singletonList("{\"time\":\"" + Instant.ofEpochMilli(yesterday + 1000)
            + "\",\"type\":\"PackageHeader\",\"symbol\":\"EURUSD\",\"instrumentType\":\"FX\",\"entries\":[{\"type\":\"TradeEntry\",\"price\":\"1.1\",\"size\":\"1\",\"side\":\"SELL\"}]}"));

        // Journal directory under the temp dir, ember-default.conf as fallback and ember.work
        // after it. Backslashes become slashes so Windows paths are not read as escapes inside the
        // quoted HOCON strings. Unresolved references are allowed.
        Config config = ConfigFactory.parseString("journal.directory = \"" + dir.resolve("journal").toString().replace('\\', '/') + "\"")
            .withFallback(ConfigFactory.parseResources("ember-default.conf"))
            .withFallback(ConfigFactory.parseString("ember.work = \"" + dir.toString().replace('\\', '/') + "\"")).resolve(ConfigResolveOptions.defaults().setAllowUnresolved(true));
        try (EmberBinaryJournalWriter writer = EmberAppHelper.createObjectJournalWriter(config)) {
            // Each trade writes a request at its sequence and the fill at sequence + 1, so these
            // use sequences 1 to 4.
            trade(writer, 1, yesterday + 2000, "BTCUSD", "100.5", "2");
            trade(writer, 3, yesterday + 3000, "ETHEUR", "100", "1");
        }

        String url = tb.toUri().toString();
        // A dry run leaves the volumes file with no lines.
        assertEquals(Collections.emptyList(), publish(url, config, true));
        List<String> written = publish(url, config, false);
        assertEquals(1, written.size());
        // 100.5 × 2 = 201 USD for BTCUSD plus 100 × 1 EUR × 1.1 = 110 USD for ETHEUR gives 311.0,
        // under exchange CME and tagged with the last journal sequence, 4.
        assertTrue(written.get(0).contains("\"symbol\":\"CME\",\"sequenceNumber\":4,\"volume\":311.0"), written.get(0));
        // The second run reads the same journal again, but the file must hold exactly the same
        // single line.
        assertEquals(written, publish(url, config, false));
    }

    private List<String> publish(String url, Config config, boolean dryRun) throws Exception {
        // USD is the target currency, the tb directory URL is the data source and "fx" the one FX
        // stream; the reader opens the journal the writer filled.
        try (DailyVolumePublisher publisher = new DailyVolumePublisher("USD", url, new String[]{"fx"}, null, config, dryRun);
             EmberBinaryJournalReader reader = EmberAppHelper.createObjectJournalReader(config)) {
            publisher.publishTradingVolumes(reader, 3);
        }
        // Every run reads back the same file under tb, so successive calls show what the runs
        // added.
        return Files.readAllLines(dir.resolve("tb/tradingVolumes.txt"));
    }

    /**
     * Writes a request and a completely filled trade report for the whole quantity. The symbol
     * doubles as order id, and CME is both destination and exchange; the fill is stamped 1 ms
     * after the request.
     */
    private static void trade(EmberBinaryJournalWriter writer, long sequence, long time, String symbol, String price, String quantity) throws Exception {
        MutableOrderNewRequest request = new MutableOrderNewRequest();
        request.setSequence(sequence);
        request.setTimestamp(time);
        request.setSourceId(AlphanumericCodec.encode("CLIENT"));
        request.setDestinationId(AlphanumericCodec.encode("CME"));
        request.setOrderId(symbol);
        request.setSymbol(symbol);
        request.setSide(Side.BUY);
        request.setQuantity(Decimal64Utils.parse(quantity));
        writer.write(request);
        MutableOrderTradeReportEvent event = new MutableOrderTradeReportEvent();
        event.setSequence(sequence + 1);
        event.setTimestamp(time + 1);
        event.setSourceId(AlphanumericCodec.encode("CME"));
        event.setDestinationId(AlphanumericCodec.encode("CLIENT"));
        event.setOrderId(symbol);
        event.setEventId("E" + sequence);
        event.setOrderStatus(OrderStatus.COMPLETELY_FILLED);
        event.setSymbol(symbol);
        event.setSide(Side.BUY);
        event.setTradePrice(Decimal64Utils.parse(price));
        event.setTradeQuantity(Decimal64Utils.parse(quantity));
        event.setExchangeId(AlphanumericCodec.encode("CME"));
        writer.write(event);
    }
}
