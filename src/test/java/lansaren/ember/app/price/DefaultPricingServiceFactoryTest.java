/*
 * Builds the default pricing service from a config string over a file-backed timebase whose
 * directory holds a bbo stream file, and reads prices that the service takes from its live
 * subscription. EURUSD quotes must yield bid and ask and a EUR conversion rate. A trade line
 * appended for AAPL must then give AAPL a price, and JPY, which has no quoting symbol, must have
 * no rate. Prices are polled through await because the service consumes the stream asynchronously.
 */
package lansaren.ember.app.price;

import com.epam.deltix.dfp.Decimal64Utils;
import com.typesafe.config.ConfigFactory;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.ember.app.EmberAppHelper;
import lansaren.ember.app.ThreadFactories;
import lansaren.ember.service.price.api.PriceInfo;
import lansaren.ember.service.price.api.PricingService;
import lansaren.ember.service.smd.MockInstrumentSnapshot;
import lansaren.qsrv.hf.tickdb.pub.DXTickDB;
import lansaren.qsrv.hf.tickdb.pub.TickDBFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.function.Supplier;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DefaultPricingServiceFactoryTest {
    @TempDir
    Path dir;

    /** Quotes give bid and ask, a trade the price of a symbol without quotes; EURUSD quotes give the EUR rate. */
    @Test
    void pricesComeFromTheLiveStream() throws Exception {
        // bbo.txt at the timebase root is the stream named in liveSubscription.streams.
        Path stream = dir.resolve("bbo.txt");
        Files.write(stream, Collections.singletonList("{\"time\":1000,\"type\":\"PackageHeader\",\"symbol\":\"EURUSD\",\"entries\":["
            + "{\"type\":\"L1Entry\",\"side\":\"BID\",\"price\":\"1.1\",\"size\":\"1\"},{\"type\":\"L1Entry\",\"side\":\"ASK\",\"price\":\"1.2\",\"size\":\"1\"}]}"));
        // Reconnect delays start at 10 ms and grow in 10 ms steps up to 1 s.
        String config = "pricing { factory = lansaren.ember.app.price.DefaultPricingServiceFactory, settings { idleStrategy {},"
            + " reconnectDelay { initial = 10ms, max = 1s, step = 10ms }, liveSubscription.streams = [bbo] } }";
        try (DXTickDB db = TickDBFactory.openFromUrl(dir.toUri().toString(), true)) {
            PricingService service = EmberAppHelper.createPricingService(ConfigFactory.parseString(config), db,
                MockInstrumentSnapshot.createDefault(), ThreadFactories.DEFAULT);
            service.open();
            try {
                PriceInfo eur = await(() -> service.getInstrumentPrices("EURUSD"));
                // true gives the ask (1.2) and false the bid (1.1).
                assertEquals("1.2", Decimal64Utils.toString(eur.getBestAvailableMarketPrice(true)));
                assertEquals("1.1", Decimal64Utils.toString(eur.getBestAvailableMarketPrice(false)));
                long eurCode = AlphanumericCodec.encode("EUR");
                // 10 EUR becomes 11.5 USD: 10 × 1.15, the midpoint of 1.1 and 1.2.
                assertEquals("11.5", Decimal64Utils.toString(service.getCurrencyRate(eurCode).toMainCurrency(Decimal64Utils.parse("10"))));

                // The line is appended with a later time, 2000, so the running subscription reads
                // it as new data.
                Files.write(stream, Collections.singletonList("{\"time\":2000,\"type\":\"PackageHeader\",\"symbol\":\"AAPL\",\"entries\":["
                    + "{\"type\":\"TradeEntry\",\"price\":\"190\",\"size\":\"5\"}]}"), StandardOpenOption.APPEND);
                PriceInfo apple = await(() -> service.getInstrumentPrices("AAPL"));
                // With no AAPL quotes, the trade price of 190 serves as the buy-side price.
                assertEquals("190", Decimal64Utils.toString(apple.getBestAvailableMarketPrice(true)));
                assertEquals(null, service.getCurrencyRate(AlphanumericCodec.encode("JPY")));
            } finally {
                service.close();
            }
        }
    }

    private static PriceInfo await(Supplier<PriceInfo> prices) throws InterruptedException {
        // Polls up to 500 times, 10 ms apart (about 5 s), while the buy-side price is NaN. The
        // last snapshot is returned either way, so a timeout shows up as a failed assertion.
        for (int i = 0; i < 500 && Decimal64Utils.isNaN(prices.get().getBestAvailableMarketPrice(true)); i++) {
            Thread.sleep(10);
        }
        return prices.get();
    }
}
