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
import lansaren.ember.message.risk.MutableRiskCondition;
import lansaren.ember.message.risk.MutableRiskLimit;
import lansaren.ember.message.risk.MutableRiskTableCommand;
import lansaren.ember.message.risk.MutableRiskTableSnapshotRequest;
import lansaren.ember.message.risk.MutableRiskUpdateRequest;
import lansaren.ember.message.risk.RiskCondition;
import lansaren.ember.message.risk.RiskLimit;
import lansaren.ember.message.risk.RiskTableCommand;
import lansaren.ember.message.risk.RiskTableCommandType;
import lansaren.ember.message.risk.RiskTableSnapshotResponse;
import lansaren.ember.message.trade.oms.MutablePositionRequest;
import lansaren.ember.message.trade.oms.PositionSnapshot;
import lansaren.ember.service.oms.position.Projection;
import lansaren.ember.service.oms.risk.DefaultProjectionValueDefinition;
import lansaren.ember.service.oms.risk.RiskPositionManager;
import lansaren.ember.service.oms.risk.api.DefaultPositionFactory;
import lansaren.ember.service.oms.risk.api.NullableProjections;
import lansaren.ember.service.oms.risk.api.RiskTableDefinition;
import lansaren.ember.service.oms.risk.limits.LimitDefinitions;
import lansaren.util.collections.generated.ObjectArrayList;
import org.junit.jupiter.api.Test;

import java.time.Duration;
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

    @Test
    void riskTableSnapshotRequestIsAnsweredWithTheTableRows() {
        final RecordingBus riskBus = new RecordingBus();
        final EmberEngine risky = riskEngine(riskBus);
        final MutableRiskUpdateRequest update = new MutableRiskUpdateRequest();
        update.setSourceId(CLIENT);
        update.setProjection("Account/Symbol");
        final ObjectArrayList<RiskTableCommand> commands = new ObjectArrayList<>();
        commands.add(row("A1", "10", "15"));
        update.setCommands(commands);
        risky.onRiskUpdateRequest(update);

        final MutableRiskTableSnapshotRequest request = new MutableRiskTableSnapshotRequest();
        request.setSourceId(CLIENT);
        request.setRequestId("T1");
        request.setProjection("Account/Symbol");
        risky.onRiskTableSnapshotRequest(request);
        request.setProjection("Trader/Symbol");
        risky.onRiskTableSnapshotRequest(request);

        final RiskTableSnapshotResponse response = (RiskTableSnapshotResponse) riskBus.messages.get(1);
        assertEquals(CLIENT, response.getDestinationId());
        assertEquals("T1", response.getRequestId().toString());
        assertEquals(1, response.getCommands().size());
        final RiskTableCommand row = response.getCommands().get(0);
        assertEquals("A1", row.getConditions().get(0).getValue().toString());
        assertEquals("BTCUSD", row.getConditions().get(1).getValue().toString());
        assertEquals("10", row.getLimits().get(0).getValue().toString());
        assertEquals("15", row.getLimits().get(1).getValue().toString());
        assertEquals(0, ((RiskTableSnapshotResponse) riskBus.messages.get(2)).getCommands().size());
    }

    @Test
    void positionRequestIsAnsweredWithThePositionsThatFillsMoved() {
        final RecordingBus riskBus = new RecordingBus();
        final EmberEngine risky = riskEngine(riskBus);
        final TradeConnectorProxy sim = new TradeConnectorProxy(new SimTradeConnector("SIM", risky, null),
            new SPSCRingBuffer(64 * 1024), Thread::new, new BackoffIdleStrategy(), NoOpCounterFactory.INSTANCE, true);
        risky.addTradeConnector(sim);
        final MutableOrderNewRequest order = newOrder("P1", "2", "100");
        order.setAccount("A1");
        risky.onNewOrderRequest(order);
        assertEquals(1, sim.getWorker().doWork());

        final MutablePositionRequest request = new MutablePositionRequest();
        request.setSourceId(CLIENT);
        request.setRequestId("Q1");
        risky.onPositionRequest(request);
        request.setProjection("Trader/Symbol");
        risky.onPositionRequest(request);

        final List<PositionSnapshot> snapshots = new ArrayList<>();
        for (Object message : riskBus.messages)
            if (message instanceof PositionSnapshot)
                snapshots.add((PositionSnapshot) message);
        assertEquals(2, snapshots.size());
        final PositionSnapshot position = snapshots.get(0);
        assertEquals(CLIENT, position.getDestinationId());
        assertEquals("Q1", position.getRequestId().toString());
        assertEquals("Account[A1]/Symbol[BTCUSD]", position.getProjectionPath().toString());
        assertEquals(2, Decimal64Utils.toDouble(position.getSize()), 1e-9);
        assertEquals(100, Decimal64Utils.toDouble(position.getAverageCost()), 1e-9);
        assertTrue(position.isLast());
        assertFalse(snapshots.get(1).hasProjectionPath());
        assertTrue(snapshots.get(1).isLast());
    }

    /** An engine whose risk manager keeps positions and an Account/Symbol table; orders no row matches pass. */
    private static EmberEngine riskEngine(RecordingBus bus) {
        final LimitDefinitions limits = new LimitDefinitions(Duration.ofSeconds(1));
        final RiskTableDefinition table = new RiskTableDefinition(new Projection("Account/Symbol"),
            Arrays.asList(limits.get("MaxOrderSize"), limits.get("MaxPosition")));
        final EmberEngine engine = new EmberEngine(null, null, null,
            context -> new RiskPositionManager(Arrays.asList(table), new NullableProjections(), false, null, null,
                new DefaultPositionFactory(), context, c -> new DefaultProjectionValueDefinition()),
            null, NoOpCounterFactory.INSTANCE, SystemEpochClock.INSTANCE, EngineOrderRequestValidator.makeWithDefault(),
            OrdersCacheSettings.makeDefault(), EmberEngineSettings.makeWithDefault(), OrderRouter.BY_DESTINATION,
            EmptyInstrumentSnapshot.INSTANCE);
        engine.addMessageBusService(bus);
        return engine;
    }

    private static MutableRiskTableCommand row(String account, String maxOrderSize, String maxPosition) {
        final ObjectArrayList<RiskCondition> conditions = new ObjectArrayList<>();
        for (String value : new String[] {account, "BTCUSD"}) {
            final MutableRiskCondition condition = new MutableRiskCondition();
            condition.setValue(value);
            conditions.add(condition);
        }
        final ObjectArrayList<RiskLimit> limits = new ObjectArrayList<>();
        for (String value : new String[] {maxOrderSize, maxPosition}) {
            final MutableRiskLimit limit = new MutableRiskLimit();
            limit.setValue(value);
            limits.add(limit);
        }
        final MutableRiskTableCommand command = new MutableRiskTableCommand();
        command.setCmdType(RiskTableCommandType.INSERT);
        command.setConditions(conditions);
        command.setLimits(limits);
        return command;
    }
}
