package lansaren.ember.app.fee;

import com.epam.deltix.dfp.Decimal64Utils;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.anvil.util.concurrent.buffer.SPSCRingBuffer;
import lansaren.anvil.util.concurrent.strategy.BackoffIdleStrategy;
import lansaren.anvil.util.counter.NoOpCounterFactory;
import lansaren.ember.connector.sim.SimTradeConnector;
import lansaren.ember.message.trade.MutableOrderNewRequest;
import lansaren.ember.message.trade.OrderTradeReportEvent;
import lansaren.ember.message.trade.OrderType;
import lansaren.ember.service.connector.TradeConnectorProxy;
import lansaren.ember.service.engine.EmberEngine;
import lansaren.ember.service.price.FixedPricingService;
import lansaren.ember.service.smd.MockInstrumentSnapshot;
import org.junit.jupiter.api.Test;

import java.util.Collections;

import static lansaren.ember.service.engine.EngineTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

class FeeConvertingEmberProxyTest {

    /** The SIM fills a BTCUSD market order at the fixed price and charges BTC; the proxy restates it in USD. */
    @Test
    void commissionInBaseCurrencyIsConvertedIntoTermCurrency() {
        final EmberEngine engine = newEngine();
        final RecordingBus bus = new RecordingBus();
        final FixedPricingService prices = new FixedPricingService(Collections.singletonMap("BTCUSD", Decimal64Utils.parse("50000")), Decimal64Utils.NULL);
        final SimTradeConnector sim = new SimTradeConnector("SIM", new FeeConvertingEmberProxy(engine, prices, MockInstrumentSnapshot.createDefault()), prices);
        sim.setCommission(Decimal64Utils.parse("0.001"), AlphanumericCodec.encode("BTC"));
        final TradeConnectorProxy connector = new TradeConnectorProxy(sim, new SPSCRingBuffer(64 * 1024), Thread::new,
            new BackoffIdleStrategy(), NoOpCounterFactory.INSTANCE, true);
        engine.addTradeConnector(connector);
        engine.addMessageBusService(bus);

        final MutableOrderNewRequest order = newOrder("F1", "2", "1");
        order.setOrderType(OrderType.MARKET);
        engine.onNewOrderRequest(order);
        connector.getWorker().doWork();

        final OrderTradeReportEvent fill = (OrderTradeReportEvent) bus.messages.get(1);
        assertEquals(100.0, Decimal64Utils.toDouble(fill.getCommission()), 1e-9);
        assertEquals("USD", AlphanumericCodec.decode(fill.getCommissionCurrency()).toString());
    }
}
