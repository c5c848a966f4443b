package lansaren.ember.service.oms.risk;

import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.anvil.util.AsciiStringBuilder;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.ember.message.risk.MutableRiskCondition;
import lansaren.ember.message.risk.MutableRiskLimit;
import lansaren.ember.message.risk.MutableRiskTableCommand;
import lansaren.ember.message.risk.RiskCondition;
import lansaren.ember.message.risk.RiskLimit;
import lansaren.ember.message.risk.RiskTableCommand;
import lansaren.ember.message.risk.RiskTableCommandType;
import lansaren.ember.message.trade.MutableOrderNewRequest;
import lansaren.ember.message.trade.MutableOrderTradeReportEvent;
import lansaren.ember.message.trade.Side;
import lansaren.ember.service.oms.position.ConstProjectionPath;
import lansaren.ember.service.oms.position.InvalidLimitUpdateException;
import lansaren.ember.service.oms.position.Projection;
import lansaren.ember.service.oms.position.ProjectionPathParser;
import lansaren.ember.service.oms.risk.api.DefaultPositionFactory;
import lansaren.ember.service.oms.risk.api.DummyRiskManagerContext;
import lansaren.ember.service.oms.risk.api.NullableProjections;
import lansaren.ember.service.oms.risk.api.Position;
import lansaren.ember.service.oms.risk.api.RiskOrder;
import lansaren.ember.service.oms.risk.api.RiskTableDefinition;
import lansaren.ember.service.oms.risk.limits.LimitDefinitions;
import lansaren.util.collections.generated.ObjectArrayList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class RiskPositionManagerTest {

    private static final Projection ACCOUNT_SYMBOL = new Projection("Account/Symbol");

    private final AsciiStringBuilder reason = new AsciiStringBuilder();
    private RiskPositionManager risk;

    @BeforeEach
    void setUp() {
        final LimitDefinitions limits = new LimitDefinitions(Duration.ofSeconds(1));
        final RiskTableDefinition table = new RiskTableDefinition(ACCOUNT_SYMBOL, Arrays.asList(limits.get("MaxOrderSize"), limits.get("MaxPosition")));
        risk = new RiskPositionManager(Arrays.asList(table), new NullableProjections(), true, null, null,
                new DefaultPositionFactory(), new DummyRiskManagerContext(null), c -> new DefaultProjectionValueDefinition());
        risk.updateRiskLimits(ACCOUNT_SYMBOL, commands(RiskTableCommandType.INSERT, "A1", "BTCUSD", "10", "15"));
    }

    @Test
    void orderAboveLimitIsRejectedWithTheLimitsReason() {
        assertFalse(risk.onNewOrderRequest(new RiskOrder(), order("A1", Side.BUY, "11"), reason));
        assertTrue(reason.toString().contains("MaxOrderSize"), reason.toString());

        assertTrue(risk.onNewOrderRequest(new RiskOrder(), order("A1", Side.BUY, "10"), null));
        assertFalse(risk.onNewOrderRequest(new RiskOrder(), order("A2", Side.BUY, "1"), reason.clear()));
        assertTrue(reason.toString().startsWith("No risk limits"), reason.toString());
    }

    @Test
    void fillsMovePositionAndWorkingOrdersCountAgainstMaxPosition() {
        final RiskOrder buy = new RiskOrder();
        assertTrue(risk.onNewOrderRequest(buy, order("A1", Side.BUY, "10"), null));
        assertFalse(risk.onNewOrderRequest(new RiskOrder(), order("A1", Side.BUY, "6"), reason));
        assertTrue(reason.toString().contains("MaxPosition"), reason.toString());

        risk.onOrderEvent(buy, trade("4", "100"), null, null);
        risk.onOrderEvent(buy, trade("6", "110"), null, null);
        final RiskOrder sell = new RiskOrder();
        assertTrue(risk.onNewOrderRequest(sell, order("A1", Side.SELL, "5"), null));
        risk.onOrderEvent(sell, trade("5", "120"), null, null);

        final Position position = position();
        assertEquals(5, Decimal64Utils.toDouble(position.getActualPositionSize()), 1e-9);
        assertEquals(106, Decimal64Utils.toDouble(position.getAvgCost()), 1e-9);
        assertEquals(70, Decimal64Utils.toDouble(position.getRealizedPnL()), 1e-9);
        assertEquals("Account[A1]/Symbol[BTCUSD]", position.getProjectionPath().toString());
    }

    @Test
    void haltStopsOrdersOnItsPathUntilResume() {
        final ProjectionPathParser path = new ProjectionPathParser().parse("Account[A1]", risk::lookup);
        risk.haltTrading(path, 0, "Desk closed");

        assertTrue(risk.isTradingHalted(ConstProjectionPath.valueOf("Account[A1]/Symbol[BTCUSD]")));
        assertFalse(risk.isTradingHalted(ConstProjectionPath.valueOf("Account[A2]/Symbol[BTCUSD]")));
        assertFalse(risk.onNewOrderRequest(new RiskOrder(), order("A1", Side.BUY, "1"), reason));
        assertEquals("Desk closed", reason.toString());

        risk.resumeTrading(path);
        assertTrue(risk.onNewOrderRequest(new RiskOrder(), order("A1", Side.BUY, "1"), null));
    }

    @Test
    void invalidLimitUpdateIsRefusedAndTableIsKept() {
        assertThrows(InvalidLimitUpdateException.class,
                () -> risk.updateRiskLimits(ACCOUNT_SYMBOL, commands(RiskTableCommandType.INSERT, "A1", "BTCUSD", "abc", "15")));
        assertThrows(InvalidLimitUpdateException.class,
                () -> risk.updateRiskLimits(ACCOUNT_SYMBOL, commands(RiskTableCommandType.DELETE, "A9", "BTCUSD", null, null)));

        final List<String> rows = new ArrayList<>();
        risk.visit(ACCOUNT_SYMBOL, (conditions, limits) -> rows.add(conditions.get(0).getValue() + " " + limits.get(0).getValue()));
        assertEquals(Arrays.asList("A1 10"), rows);
    }

    @Test
    void snapshotSetsAndResetClearsPositions() {
        risk.adjustPosition(new ProjectionPathParser().parse("Account[A1]/Symbol[BTCUSD]", risk::lookup), false,
                Decimal64Utils.parse("3"), Decimal64Utils.parse("50"), Decimal64Utils.NULL);
        assertEquals(3, Decimal64Utils.toDouble(position().getActualPositionSize()), 1e-9);

        risk.resetPosition(Projection.ROOT, false, 0);
        assertTrue(Decimal64Utils.isZero(position().getActualPositionSize()));
    }

    private Position position() {
        final List<Position> positions = new ArrayList<>();
        risk.visit(ACCOUNT_SYMBOL, null, (position, cookie) -> positions.add(position), null);
        assertEquals(1, positions.size());
        return positions.get(0);
    }

    private static MutableOrderNewRequest order(String account, Side side, String quantity) {
        final MutableOrderNewRequest request = new MutableOrderNewRequest();
        request.setSourceId(AlphanumericCodec.encode("TRADER"));
        request.setOrderId("1");
        request.setAccount(account);
        request.setSymbol("BTCUSD");
        request.setSide(side);
        request.setQuantity(Decimal64Utils.parse(quantity));
        request.setTimestamp(System.currentTimeMillis());
        return request;
    }

    private static MutableOrderTradeReportEvent trade(String quantity, String price) {
        final MutableOrderTradeReportEvent event = new MutableOrderTradeReportEvent();
        event.setTradeQuantity(Decimal64Utils.parse(quantity));
        event.setTradePrice(Decimal64Utils.parse(price));
        return event;
    }

    private static ObjectArrayList<RiskTableCommand> commands(RiskTableCommandType type, String account, String symbol, String maxOrderSize, String maxPosition) {
        final ObjectArrayList<RiskCondition> conditions = new ObjectArrayList<>();
        for (String value : new String[]{account, symbol}) {
            final MutableRiskCondition condition = new MutableRiskCondition();
            condition.setValue(value);
            conditions.add(condition);
        }
        final ObjectArrayList<RiskLimit> limits = new ObjectArrayList<>();
        for (String value : new String[]{maxOrderSize, maxPosition}) {
            final MutableRiskLimit limit = new MutableRiskLimit();
            limit.setValue(value);
            limits.add(limit);
        }
        final MutableRiskTableCommand command = new MutableRiskTableCommand();
        command.setCmdType(type);
        command.setConditions(conditions);
        command.setLimits(limits);
        final ObjectArrayList<RiskTableCommand> commands = new ObjectArrayList<>();
        commands.add(command);
        return commands;
    }
}
