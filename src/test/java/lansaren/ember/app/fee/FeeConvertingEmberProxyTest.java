/*
 * Tests the proxies that add or restate commission on trade reports before passing them to an
 * Ember delegate. The first test puts FeeConvertingEmberProxy between a SIM connector and an
 * EmberEngine with a recording bus. The SIM charges commission in BTC, and the test checks that
 * the fill published on the bus carries it in USD at the fixed BTCUSD price. The other two tests
 * hand each proxy a reflective delegate that records the report and throws. They check that the
 * report is delivered exactly once and the failure propagates.
 */
package lansaren.ember.app.fee;

import com.epam.deltix.dfp.Decimal64Utils;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.anvil.util.concurrent.buffer.SPSCRingBuffer;
import lansaren.anvil.util.concurrent.strategy.BackoffIdleStrategy;
import lansaren.anvil.util.counter.NoOpCounterFactory;
import lansaren.ember.connector.sim.SimTradeConnector;
import lansaren.ember.message.trade.AggressorIndicator;
import lansaren.ember.message.trade.MutableOrderNewRequest;
import lansaren.ember.message.trade.MutableOrderTradeReportEvent;
import lansaren.ember.message.trade.OrderTradeReportEvent;
import lansaren.ember.message.trade.OrderType;
import lansaren.ember.service.Ember;
import lansaren.ember.service.connector.TradeConnectorProxy;
import lansaren.ember.service.engine.EmberEngine;
import lansaren.ember.service.fees.FeeScheduleLookup;
import lansaren.ember.service.price.FixedPricingService;
import lansaren.ember.service.smd.MockInstrumentSnapshot;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static lansaren.ember.service.engine.EngineTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

class FeeConvertingEmberProxyTest {

    /** The SIM fills a BTCUSD market order at the fixed price and charges BTC; the proxy restates it in USD. */
    @Test
    void commissionInBaseCurrencyIsConvertedIntoTermCurrency() {
        final EmberEngine engine = newEngine();
        final RecordingBus bus = new RecordingBus();
        final FixedPricingService prices = new FixedPricingService(Collections.singletonMap("BTCUSD", Decimal64Utils.parse("50000")), Decimal64Utils.NULL);
        // The SIM reports to the proxy, not to the engine, so every fill passes through the
        // conversion before it reaches the engine.
        final SimTradeConnector sim = new SimTradeConnector("SIM", new FeeConvertingEmberProxy(engine, prices, MockInstrumentSnapshot.createDefault()), prices);
        // The SIM charges a rate of 0.001, stated in BTC, the base currency of BTCUSD.
        sim.setCommission(Decimal64Utils.parse("0.001"), AlphanumericCodec.encode("BTC"));
        // The worker is never started on a thread: the test calls doWork itself, so the fill is
        // delivered before the assertions run.
        final TradeConnectorProxy connector = new TradeConnectorProxy(sim, new SPSCRingBuffer(64 * 1024), Thread::new,
            new BackoffIdleStrategy(), NoOpCounterFactory.INSTANCE, true);
        engine.addTradeConnector(connector);
        engine.addMessageBusService(bus);

        final MutableOrderNewRequest order = newOrder("F1", "2", "1");
        // A market order lets the SIM fill at the fixed price of 50000.
        order.setOrderType(OrderType.MARKET);
        engine.onNewOrderRequest(order);
        connector.getWorker().doWork();

        // The fill is expected as the second message the bus recorded.
        final OrderTradeReportEvent fill = (OrderTradeReportEvent) bus.messages.get(1);
        // The expected 100 equals 0.001 × 2 × 50000: the rate applied to a quantity of 2, valued
        // at 50000 USD per BTC.
        assertEquals(100.0, Decimal64Utils.toDouble(fill.getCommission()), 1e-9);
        assertEquals("USD", AlphanumericCodec.decode(fill.getCommissionCurrency()).toString());
    }

    /** A failing delegate gets a computed commission once; the caller's report is put back. */
    @Test
    void failingDelegateGetsComputedCommissionOnce() {
        final List<OrderTradeReportEvent> reports = new ArrayList<>();
        // Both rates are 0.001, and isAssumeTakerSide is false. The aggressor flag set on the
        // report therefore decides the side, and either side yields the same rate.
        final FeeScheduleLookup fees = new FeeScheduleLookup() {
            public long getTakerFee(CharSequence symbol) { return Decimal64Utils.parse("0.001"); }
            public long getMakerFee(CharSequence symbol) { return Decimal64Utils.parse("0.001"); }
            public boolean isAssumeTakerSide() { return false; }
            public boolean isInverse() { return false; }
        };
        final MutableOrderTradeReportEvent report = report("100", "2");
        report.setAggressorSide(AggressorIndicator.ORDER_INITIATOR_IS_AGGRESSOR);

        // The delegate throws IllegalStateException, and assertThrows checks that the proxy lets
        // it propagate.
        assertThrows(IllegalStateException.class, () -> new FeeComputingEmberProxy(failing(reports), fees).onOrderTradeReportEvent(report));
        // One recorded report means the proxy made a single delivery attempt.
        assertEquals(1, reports.size());
        // The report the caller passed in ends up with no commission, even though the proxy
        // computed one for the delegate.
        assertFalse(report.hasCommission());
    }

    /** A failing delegate gets a converted commission once. */
    @Test
    void failingDelegateGetsConvertedCommissionOnce() {
        final List<OrderTradeReportEvent> reports = new ArrayList<>();
        final FixedPricingService prices = new FixedPricingService(Collections.singletonMap("BTCUSD", Decimal64Utils.parse("50000")), Decimal64Utils.NULL);
        final MutableOrderTradeReportEvent report = report("50000", "2");
        // 0.002 BTC is 0.001 of a quantity of 2, to be converted at 50000.
        report.setCommission(Decimal64Utils.parse("0.002"));
        report.setCommissionCurrency(AlphanumericCodec.encode("BTC"));

        assertThrows(IllegalStateException.class,
            () -> new FeeConvertingEmberProxy(failing(reports), prices, MockInstrumentSnapshot.createDefault()).onOrderTradeReportEvent(report));
        assertEquals(1, reports.size());
    }

    /**
     * Every report uses BTCUSD, the only symbol with a fixed price in these tests.
     */
    private static MutableOrderTradeReportEvent report(String price, String quantity) {
        final MutableOrderTradeReportEvent report = new MutableOrderTradeReportEvent();
        report.setSymbol("BTCUSD");
        report.setTradePrice(Decimal64Utils.parse(price));
        report.setTradeQuantity(Decimal64Utils.parse(quantity));
        return report;
    }

    /** Records each trade report it gets, then fails. */
    private static Ember failing(List<OrderTradeReportEvent> reports) {
        // Every method called on this Ember lands here and casts its first argument to a trade
        // report. The proxies under test must therefore call it only with a trade report.
        return (Ember) Proxy.newProxyInstance(Ember.class.getClassLoader(), new Class<?>[] {Ember.class}, (proxy, method, args) -> {
            reports.add((OrderTradeReportEvent) args[0]);
            throw new IllegalStateException("delegate failed");
        });
    }
}
