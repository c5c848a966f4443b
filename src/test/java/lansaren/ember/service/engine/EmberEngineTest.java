package lansaren.ember.service.engine;

import com.epam.deltix.dfp.Decimal64Utils;
import lansaren.anvil.util.concurrent.buffer.SPSCRingBuffer;
import lansaren.anvil.util.concurrent.strategy.BackoffIdleStrategy;
import lansaren.anvil.util.counter.NoOpCounterFactory;
import lansaren.ember.connector.sim.SimTradeConnector;
import lansaren.ember.message.risk.KillSwitchAction;
import lansaren.ember.message.risk.KillSwitchEvent;
import lansaren.ember.message.risk.MutableKillSwitchRequest;
import lansaren.ember.message.trade.MutableOrderCancelRequest;
import lansaren.ember.message.trade.OrderCancelEvent;
import lansaren.ember.message.trade.oms.MutableOrderDiscardRequest;
import lansaren.ember.message.trade.MutableOrderNewRequest;
import lansaren.ember.message.trade.OrderCancelRejectEvent;
import lansaren.ember.message.trade.OrderNewEvent;
import lansaren.ember.message.trade.OrderRejectEvent;
import lansaren.ember.message.trade.OrderTradeReportEvent;
import lansaren.ember.service.connector.TradeConnectorProxy;
import lansaren.ember.service.data.OrderState;
import lansaren.ember.service.oms.risk.api.RiskOrder;
import lansaren.anvil.util.clock.SystemEpochClock;
import lansaren.ember.service.EmptyInstrumentSnapshot;
import lansaren.ember.service.engine.router.OrderRouter;
import lansaren.ember.service.oms.cache.OrdersCacheSettings;
import lansaren.ember.service.oms.risk.EmptyRiskManagerFactory;
import lansaren.ember.service.price.FixedPricingService;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import static lansaren.ember.service.engine.EngineTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

class EmberEngineTest {

    private final EmberEngine engine = newEngine();
    private final RecordingBus bus = new RecordingBus();
    private final TradeConnectorProxy connector = new TradeConnectorProxy(new SimTradeConnector("SIM", engine, null),
        new SPSCRingBuffer(64 * 1024), Thread::new, new BackoffIdleStrategy(), NoOpCounterFactory.INSTANCE, true);

    EmberEngineTest() {
        engine.addTradeConnector(connector);
        engine.addMessageBusService(bus);
    }

    @Test
    void orderIsAcknowledgedAndFilledBySimConnector() {
        engine.onNewOrderRequest(newOrder("O1", "2", "100.5"));
        assertEquals(OrderState.PENDING_NEW, engine.find(CLIENT, "O1").getState());

        assertEquals(1, connector.getWorker().doWork());

        final RiskOrder order = engine.find(CLIENT, "O1");
        assertEquals(OrderState.COMPLETELY_FILLED, order.getState());
        assertEquals(Decimal64Utils.parse("2"), order.getTotalExecutedQuantity());
        assertEquals(Decimal64Utils.parse("100.5"), order.getAvgExecutedPrice());
        assertTrue(bus.messages.get(0) instanceof OrderNewEvent);
        final OrderTradeReportEvent fill = (OrderTradeReportEvent) bus.messages.get(1);
        assertEquals(CLIENT, fill.getDestinationId());
        assertEquals("O1", fill.getOrderId().toString());
    }

    @Test
    void validatorRejectsOrderWithoutQuantity() {
        engine.onNewOrderRequest(newOrder("O2", "0", "100"));

        final OrderRejectEvent reject = (OrderRejectEvent) bus.messages.get(0);
        assertEquals("Quantity must be positive", reject.getReason().toString());
        assertEquals(OrderState.REJECTED, engine.find(CLIENT, "O2").getState());
        assertEquals(0, connector.getWorker().doWork());
    }

    @Test
    void cancelBeforeAcknowledgementIsRejected() {
        final MutableOrderNewRequest order = newOrder("O3", "1", "100");
        engine.onNewOrderRequest(order);
        final MutableOrderCancelRequest cancel = new MutableOrderCancelRequest();
        cancel.setSourceId(CLIENT);
        cancel.setOrderId("O3");
        cancel.setTimestamp(order.getTimestamp());
        engine.onCancelOrderRequest(cancel);

        final OrderCancelRejectEvent reject = (OrderCancelRejectEvent) bus.messages.get(0);
        assertEquals("Order is not acknowledged yet", reject.getReason().toString());
        assertFalse(engine.find(CLIENT, "O3").isCancelPending());
    }

    @Test
    void unknownDestinationIsRejected() {
        final MutableOrderNewRequest order = newOrder("O4", "1", "100");
        order.setDestinationId(CLIENT);
        engine.onNewOrderRequest(order);

        assertEquals("Unknown destination: CLIENT", ((OrderRejectEvent) bus.messages.get(0)).getReason().toString());
    }

    @Test
    void killSwitchHaltsNewOrdersUntilResumed() {
        final MutableKillSwitchRequest halt = new MutableKillSwitchRequest();
        halt.setAction(KillSwitchAction.HALT);
        halt.setProjectionPath("");
        halt.setReason("test");
        engine.onKillSwitchRequest(halt);
        engine.onNewOrderRequest(newOrder("O5", "1", "100"));

        assertTrue(bus.messages.get(0) instanceof KillSwitchEvent);
        assertTrue(((OrderRejectEvent) bus.messages.get(1)).getReason().toString().startsWith("Risk: "));

        halt.setAction(KillSwitchAction.RESUME);
        engine.onKillSwitchRequest(halt);
        engine.onNewOrderRequest(newOrder("O6", "1", "100"));
        assertEquals(OrderState.PENDING_NEW, engine.find(CLIENT, "O6").getState());
    }

    @Test
    void discardCancelsOrderWithoutDestination() {
        engine.onNewOrderRequest(newOrder("O7", "1", "100"));
        final MutableOrderDiscardRequest discard = new MutableOrderDiscardRequest();
        discard.setSourceId(CLIENT);
        discard.setOrderId("O7");
        engine.onDiscardOrderRequest(discard);

        assertEquals(OrderState.CANCELED, engine.find(CLIENT, "O7").getState());
        assertEquals(CLIENT, ((OrderCancelEvent) bus.messages.get(0)).getDestinationId());
    }

    @Test
    void orderKeepsModulePortfolioAndClearingKeysOfItsRequest() {
        final MutableOrderNewRequest order = newOrder("O8", "1", "100");
        order.setModuleKey("M1");
        order.setPortfolioKey("P1");
        order.setClearingAccount("CA1");
        engine.onNewOrderRequest(order);

        final RiskOrder kept = engine.find(CLIENT, "O8");
        assertEquals("M1", kept.getModuleKey());
        assertEquals("P1", kept.getPortfolioKey());
        assertEquals("CA1", kept.getClearingAccount());
        assertNull(kept.getParty());
    }

    @Test
    void engineOpensAndClosesItsPricingService() {
        final List<String> calls = new ArrayList<>();
        final EmberEngine priced = new EmberEngine(null, new FixedPricingService(new HashMap<>(), Decimal64Utils.NULL) {
            @Override
            public void open() {
                calls.add("open");
            }

            @Override
            public void close() {
                calls.add("close");
            }
        }, null, new EmptyRiskManagerFactory(), null, NoOpCounterFactory.INSTANCE, SystemEpochClock.INSTANCE,
            EngineOrderRequestValidator.makeWithDefault(), OrdersCacheSettings.makeDefault(), EmberEngineSettings.makeWithDefault(),
            OrderRouter.BY_DESTINATION, EmptyInstrumentSnapshot.INSTANCE);
        priced.open();
        priced.close();

        assertEquals(Arrays.asList("open", "close"), calls);
    }
}
