// Stand-in for the order service's risk framework: risk tables with limits per projection, halts per path and positions from trades.
package lansaren.ember.service.oms.risk;

import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.anvil.util.AsciiStringBuilder;
import lansaren.ember.message.risk.MutableRiskCondition;
import lansaren.ember.message.risk.MutableRiskLimit;
import lansaren.ember.message.risk.RiskCondition;
import lansaren.ember.message.risk.RiskLimit;
import lansaren.ember.message.risk.ProjectionKey;
import lansaren.ember.message.risk.RiskTableCommand;
import lansaren.ember.message.risk.RiskTableCommandType;
import lansaren.ember.message.trade.OrderCancelEvent;
import lansaren.ember.message.trade.OrderCancelRequest;
import lansaren.ember.message.trade.OrderEvent;
import lansaren.ember.message.trade.OrderNewRequest;
import lansaren.ember.message.trade.OrderRejectEvent;
import lansaren.ember.message.trade.OrderReplaceEvent;
import lansaren.ember.message.trade.OrderReplaceRejectEvent;
import lansaren.ember.message.trade.OrderReplaceRequest;
import lansaren.ember.message.trade.OrderTradeReportEvent;
import lansaren.ember.message.trade.Side;
import lansaren.ember.service.data.OrderState;
import lansaren.ember.service.oms.position.ConstProjectionPath;
import lansaren.ember.service.oms.position.InvalidLimitUpdateException;
import lansaren.ember.service.oms.position.PositionFactory;
import lansaren.ember.service.oms.position.Projection;
import lansaren.ember.service.oms.position.ProjectionPath;
import lansaren.ember.service.oms.risk.api.NullableProjections;
import lansaren.ember.service.oms.risk.api.Position;
import lansaren.ember.service.oms.risk.api.ProjectionValueDefinitionFactory;
import lansaren.ember.service.oms.risk.api.RiskLimitDefinition;
import lansaren.ember.service.oms.risk.api.RiskManagerContext;
import lansaren.ember.service.oms.risk.api.RiskOrder;
import lansaren.ember.service.oms.risk.api.RiskTableDefinition;
import lansaren.util.collections.generated.ObjectArrayList;
import lansaren.util.collections.generated.ObjectList;

import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public class RiskPositionManager implements RiskManager {

    /** The path value of an undefined key in a projection that allows it (risk.allowUndefined). */
    private static final String UNDEFINED = "NULL";

    private final Map<Projection, Table> tables = new LinkedHashMap<>();
    private final Map<Projection, Map<String, Position>> positions = new LinkedHashMap<>();
    private final Map<String, Projection> projections = new HashMap<>();
    private final Map<String, Halt> halts = new LinkedHashMap<>();
    private final Map<RiskOrder, OrderRisk> orders = new IdentityHashMap<>();
    private final NullableProjections nullableProjections;
    private final boolean rejectUnmatchedOrders;
    private final LocalTime dailyResetTime;
    private final TimeZone timeZone;
    private final PositionFactory positionFactory;
    private final DefaultProjectionValueDefinition values;
    private long nextDailyReset = Long.MAX_VALUE;

    public RiskPositionManager(List<RiskTableDefinition> definitions, NullableProjections nullableProjections, boolean rejectUnmatchedOrders,
                               String dailyPositionsResetTime, TimeZone timeZone, PositionFactory positionFactory,
                               RiskManagerContext context, ProjectionValueDefinitionFactory valueDefinitionFactory) {
        this.nullableProjections = nullableProjections;
        this.rejectUnmatchedOrders = rejectUnmatchedOrders;
        this.dailyResetTime = dailyPositionsResetTime == null ? null : LocalTime.parse(dailyPositionsResetTime);
        this.timeZone = timeZone != null ? timeZone : TimeZone.getTimeZone("UTC");
        this.positionFactory = positionFactory;
        this.values = valueDefinitionFactory.create(context);
        projections.put("", Projection.ROOT);
        for (RiskTableDefinition definition : definitions) {
            final Projection projection = definition.getProjection();
            if (tables.put(projection, new Table(projection, definition.getLimits().toArray(new RiskLimitDefinition[0]))) != null)
                throw new IllegalArgumentException("Duplicate risk table " + projection);
            projections.put(projection.toString(), projection);
            if (projection.isPositionProjection())
                positions.put(projection, new LinkedHashMap<>());
        }
    }

    @Override
    public void onInit() {
        if (dailyResetTime != null)
            nextDailyReset = nextReset(System.currentTimeMillis());
    }

    @Override
    public Projection lookup(CharSequence projection) {
        final String text = projection == null ? "" : projection.toString().trim();
        Projection result = projections.get(text);
        if (result == null) {
            try {
                result = new Projection(text);
            } catch (RuntimeException e) {
                return null;
            }
            projections.put(text, result);
        }
        return result;
    }

    @Override
    public Iterable<Projection> getRiskProjections() {
        return tables.keySet();
    }

    @Override
    public Iterable<Projection> getPositionProjections() {
        return positions.keySet();
    }

    @Override
    public void visit(Projection projection, BiConsumer<ObjectList<RiskCondition>, ObjectList<RiskLimit>> visitor) {
        final Table table = tables.get(projection);
        if (table == null)
            return;
        for (Row row : table.rows) {
            final ObjectArrayList<RiskCondition> conditions = new ObjectArrayList<>();
            for (int i = 0; i < row.conditions.length; i++) {
                final MutableRiskCondition condition = new MutableRiskCondition();
                condition.setKey(projection.getProjectionKey(i));
                condition.setValue(row.conditions[i]);
                conditions.add(condition);
            }
            final ObjectArrayList<RiskLimit> limits = new ObjectArrayList<>();
            for (int i = 0; i < row.limits.length; i++) {
                final MutableRiskLimit limit = new MutableRiskLimit();
                limit.setName(table.limits[i].getName());
                limit.setValue(Decimal64Utils.isNull(row.limits[i]) ? null : Decimal64Utils.toString(row.limits[i]));
                limits.add(limit);
            }
            visitor.accept(conditions, limits);
        }
    }

    @Override
    public void updateRiskLimits(Projection projection, ObjectList<? extends RiskTableCommand> commands) {
        final Table table = tables.get(projection);
        if (table == null)
            throw new InvalidLimitUpdateException("No risk table for projection \"" + projection + "\"");
        final List<Row> rows = new ArrayList<>(table.rows);
        for (int i = 0; i < commands.size(); i++) {
            final RiskTableCommand command = commands.get(i);
            final String[] conditions = conditions(table, command.getConditions());
            final int index = indexOf(rows, conditions);
            if (command.getCmdType() == RiskTableCommandType.DELETE) {
                if (index < 0)
                    throw new InvalidLimitUpdateException("No risk row " + Arrays.toString(conditions) + " in " + projection);
                rows.remove(index);
            } else if (command.getCmdType() == RiskTableCommandType.INSERT) {
                final Row row = new Row(conditions, limits(table, command.getLimits()));
                if (index < 0)
                    rows.add(row);
                else
                    rows.set(index, row);
            } else {
                throw new InvalidLimitUpdateException("Unsupported risk table command " + command.getCmdType());
            }
        }
        table.rows.clear();
        table.rows.addAll(rows);
    }

    @Override
    public void haltTrading(ProjectionPath path, int origin, CharSequence reason) {
        final ConstProjectionPath key = copy(path);
        halts.put(key.toString(), new Halt(key, reason == null ? "Trading halted" : reason.toString()));
    }

    @Override
    public void resumeTrading(ProjectionPath path) {
        halts.remove(copy(path).toString());
    }

    @Override
    public boolean isTradingHalted(ProjectionPath path) {
        for (Halt halt : halts.values())
            if (covers(halt.path, path))
                return true;
        return false;
    }

    @Override
    public boolean onNewOrderRequest(RiskOrder order, OrderNewRequest request, AsciiStringBuilder rejectReason) {
        final long time = request.getTimestamp();
        if (time >= nextDailyReset) {
            resetPosition(Projection.ROOT, true, time);
            nextDailyReset = nextReset(time);
        }
        final boolean buy = request.getSide() == Side.BUY;
        final long quantity = request.getQuantity();
        final OrderRisk risk = new OrderRisk(buy, quantity);
        final CharSequence reason = check(request, buy, quantity, time, risk);
        if (reason != null) {
            if (rejectReason != null)
                rejectReason.append(reason);
            return false;
        }
        for (Position position : risk.positions)
            position.addOpenQuantity(buy, quantity);
        orders.put(order, risk);
        return true;
    }

    @Override
    public void onCancelOrderRequest(RiskOrder order, OrderCancelRequest request, AsciiStringBuilder rejectReason) {
    }

    @Override
    public boolean onReplaceOrderRequest(RiskOrder order, OrderReplaceRequest request, AsciiStringBuilder rejectReason) {
        final OrderRisk risk = orders.get(order);
        if (risk == null)
            return true;
        final long quantity = request.getQuantity();
        if (Decimal64Utils.isPositive(Decimal64Utils.subtract(quantity, risk.quantity))) {
            final long leaves = Decimal64Utils.subtract(risk.quantity, risk.filled);
            for (ConstProjectionPath path : risk.paths) {
                final Table table = tables.get(path.getProjection());
                final Row row = table.match(path);
                final Position position = positionOf(path);
                if (position != null)
                    position.addOpenQuantity(risk.buy, Decimal64Utils.negate(leaves));
                try {
                    for (int l = 0; row != null && l < table.limits.length; l++) {
                        final CharSequence reason = Decimal64Utils.isNull(row.limits[l]) ? null :
                                table.limits[l].check(row.limits[l], path, risk.buy, quantity, request.getTimestamp(), position);
                        if (reason != null) {
                            if (rejectReason != null)
                                rejectReason.append(reason);
                            return false;
                        }
                    }
                } finally {
                    if (position != null)
                        position.addOpenQuantity(risk.buy, leaves);
                }
            }
        }
        risk.pendingQuantity = quantity;
        return true;
    }

    @Override
    public void onOrderEvent(RiskOrder order, OrderEvent event, OrderState previousState, Consumer<Position> positionListener) {
        final OrderRisk risk = orders.get(order);
        if (risk == null)
            return;
        if (event instanceof OrderTradeReportEvent) {
            final OrderTradeReportEvent trade = (OrderTradeReportEvent) event;
            final long quantity = trade.getTradeQuantity();
            risk.filled = Decimal64Utils.add(risk.filled, quantity);
            for (Position position : risk.positions) {
                position.onTrade(risk.buy, quantity, trade.getTradePrice());
                position.addOpenQuantity(risk.buy, Decimal64Utils.negate(quantity));
                if (positionListener != null)
                    positionListener.accept(position);
            }
            if (!Decimal64Utils.isLess(risk.filled, risk.quantity))
                orders.remove(order);
        } else if (event instanceof OrderRejectEvent || event instanceof OrderCancelEvent) {
            final long leaves = Decimal64Utils.subtract(risk.quantity, risk.filled);
            for (Position position : risk.positions)
                position.addOpenQuantity(risk.buy, Decimal64Utils.negate(leaves));
            orders.remove(order);
        } else if (event instanceof OrderReplaceEvent && !Decimal64Utils.isNull(risk.pendingQuantity)) {
            final long added = Decimal64Utils.subtract(risk.pendingQuantity, risk.quantity);
            for (Position position : risk.positions)
                position.addOpenQuantity(risk.buy, added);
            risk.quantity = risk.pendingQuantity;
            risk.pendingQuantity = Decimal64Utils.NULL;
        } else if (event instanceof OrderReplaceRejectEvent) {
            risk.pendingQuantity = Decimal64Utils.NULL;
        }
    }

    @Override
    public <C> void visit(Projection projection, ProjectionPath filter, BiConsumer<Position, C> visitor, C cookie) {
        final Map<String, Position> map = positions.get(projection);
        if (map != null)
            for (Position position : map.values())
                if (filter == null || filter.matches(position.getProjectionPath()))
                    visitor.accept(position, cookie);
    }

    @Override
    public void adjustPosition(ProjectionPath path, boolean relative, long size, long averageCost, long realizedPnL) {
        if (!positions.containsKey(path.getProjection()))
            throw new IllegalArgumentException("No positions are kept for projection \"" + path.getProjection() + "\"");
        positionOf(copy(path)).adjust(relative, size, averageCost, realizedPnL);
    }

    @Override
    public void resetPosition(Projection projection, boolean daily, long timestamp) {
        for (Map.Entry<Projection, Map<String, Position>> entry : positions.entrySet())
            if (projection.size() == 0 || projection.equals(entry.getKey()))
                for (Position position : entry.getValue().values())
                    position.reset(daily);
    }

    private CharSequence check(OrderNewRequest request, boolean buy, long quantity, long time, OrderRisk risk) {
        for (Halt halt : halts.values()) {
            final String[] orderValues = new String[halt.path.size()];
            for (int i = 0; i < orderValues.length; i++)
                orderValues[i] = string(values.getValue(halt.path.getProjection().getProjectionKey(i), request));
            if (covers(halt.path, new ConstProjectionPath(halt.path.getProjection(), orderValues)))
                return halt.reason;
        }
        for (Table table : tables.values()) {
            final Projection projection = table.projection;
            final String[] orderValues = new String[projection.size()];
            for (int i = 0; i < orderValues.length; i++) {
                orderValues[i] = string(values.getValue(projection.getProjectionKey(i), request));
                if (orderValues[i] == null) {
                    if (!nullableProjections.isNullable(projection))
                        return "Order has no " + projection.getProjectionKey(i).name() + " required by risk table " + projection;
                    orderValues[i] = UNDEFINED;
                }
            }
            final ConstProjectionPath path = new ConstProjectionPath(projection, orderValues);
            final Row row = table.match(path);
            if (row == null && rejectUnmatchedOrders)
                return "No risk limits defined for " + path;
            final Position position = projection.isPositionProjection() ? positionOf(path) : null;
            for (int l = 0; row != null && l < table.limits.length; l++) {
                if (Decimal64Utils.isNull(row.limits[l]))
                    continue;
                final CharSequence reason = table.limits[l].check(row.limits[l], path, buy, quantity, time, position);
                if (reason != null)
                    return reason;
            }
            risk.paths.add(path);
            if (position != null)
                risk.positions.add(position);
        }
        return null;
    }

    private Position positionOf(ConstProjectionPath path) {
        final Map<String, Position> map = positions.get(path.getProjection());
        return map == null ? null : map.computeIfAbsent(path.toString(), key -> positionFactory.create(path));
    }

    private long nextReset(long now) {
        ZonedDateTime next = Instant.ofEpochMilli(now).atZone(timeZone.toZoneId()).with(dailyResetTime);
        if (!next.toInstant().isAfter(Instant.ofEpochMilli(now)))
            next = next.plusDays(1);
        return next.toInstant().toEpochMilli();
    }

    private static boolean covers(ConstProjectionPath halt, ProjectionPath path) {
        for (int i = 0; i < halt.size(); i++)
            if (ProjectionPath.valueOf(path, halt.getProjection().getProjectionKey(i).name()) == null && halt.getProjectionValue(i) != null)
                return false;
        return halt.matches(path);
    }

    private static ConstProjectionPath copy(ProjectionPath path) {
        final String[] values = new String[path.size()];
        for (int i = 0; i < values.length; i++)
            values[i] = string(path.getProjectionValue(i));
        return new ConstProjectionPath(path.getProjection(), values);
    }

    private static String string(CharSequence value) {
        return value == null || value.length() == 0 ? null : value.toString();
    }

    private static int indexOf(List<Row> rows, String[] conditions) {
        for (int i = 0; i < rows.size(); i++)
            if (Arrays.equals(rows.get(i).conditions, conditions))
                return i;
        return -1;
    }

    private static String[] conditions(Table table, ObjectList<? extends RiskCondition> conditions) {
        if (conditions == null || conditions.size() != table.projection.size())
            throw new InvalidLimitUpdateException("Risk table " + table.projection + " needs " + table.projection.size() + " conditions");
        final String[] result = new String[conditions.size()];
        for (int i = 0; i < result.length; i++) {
            final RiskCondition condition = conditions.get(i);
            final int index = condition.hasKey() ? indexOf(table.projection, condition.getKey()) : i;
            if (index < 0)
                throw new InvalidLimitUpdateException("Risk table " + table.projection + " has no key " + condition.getKey());
            result[index] = string(condition.getValue());
        }
        return result;
    }

    private static long[] limits(Table table, ObjectList<? extends RiskLimit> limits) {
        if (limits == null || limits.size() != table.limits.length)
            throw new InvalidLimitUpdateException("Risk table " + table.projection + " needs " + table.limits.length + " limits");
        final long[] result = new long[limits.size()];
        for (int n = 0; n < result.length; n++) {
            final RiskLimit limit = limits.get(n);
            final int i = limit.hasName() ? indexOf(table.limits, limit.getName()) : n;
            if (i < 0)
                throw new InvalidLimitUpdateException("Risk table " + table.projection + " has no limit " + limit.getName());
            final String text = string(limit.getValue());
            try {
                result[i] = text == null ? Decimal64Utils.NULL : Decimal64Utils.parse(text);
            } catch (RuntimeException e) {
                result[i] = Decimal64Utils.NaN;
            }
            if (text != null && (Decimal64Utils.isNaN(result[i]) || Decimal64Utils.isLess(result[i], Decimal64Utils.ZERO)))
                throw new InvalidLimitUpdateException("Invalid value \"" + text + "\" for limit " + table.limits[i].getName());
        }
        return result;
    }

    private static int indexOf(Projection projection, ProjectionKey key) {
        for (int i = 0; i < projection.size(); i++)
            if (projection.getProjectionKey(i) == key)
                return i;
        return -1;
    }

    private static int indexOf(RiskLimitDefinition[] limits, CharSequence name) {
        for (int i = 0; i < limits.length; i++)
            if (limits[i].getName().contentEquals(name))
                return i;
        return -1;
    }

    private static final class Table {
        final Projection projection;
        final RiskLimitDefinition[] limits;
        final List<Row> rows = new ArrayList<>();

        Table(Projection projection, RiskLimitDefinition[] limits) {
            this.projection = projection;
            this.limits = limits;
        }

        /** The matching row with the most exact conditions; an empty condition matches any value. */
        Row match(ConstProjectionPath path) {
            Row best = null;
            int bestExact = -1;
            for (Row row : rows) {
                int exact = 0;
                boolean matches = true;
                for (int i = 0; i < row.conditions.length && matches; i++) {
                    if (row.conditions[i] != null) {
                        matches = row.conditions[i].contentEquals(String.valueOf(path.getProjectionValue(i)));
                        exact++;
                    }
                }
                if (matches && exact > bestExact) {
                    best = row;
                    bestExact = exact;
                }
            }
            return best;
        }
    }

    private static final class Row {
        final String[] conditions;
        final long[] limits;

        Row(String[] conditions, long[] limits) {
            this.conditions = conditions;
            this.limits = limits;
        }
    }

    private static final class Halt {
        final ConstProjectionPath path;
        final String reason;

        Halt(ConstProjectionPath path, String reason) {
            this.path = path;
            this.reason = reason;
        }
    }

    private static final class OrderRisk {
        final boolean buy;
        final List<ConstProjectionPath> paths = new ArrayList<>(2);
        final List<Position> positions = new ArrayList<>(2);
        long quantity;
        long filled = Decimal64Utils.ZERO;
        long pendingQuantity = Decimal64Utils.NULL;

        OrderRisk(boolean buy, long quantity) {
            this.buy = buy;
            this.quantity = quantity;
        }
    }
}
