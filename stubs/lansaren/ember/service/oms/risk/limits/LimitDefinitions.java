// Stand-in for the order service's risk framework: the built-in limits MaxOrderSize, MaxPosition and MaxOrdersPerInterval.
package lansaren.ember.service.oms.risk.limits;

import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.ember.service.oms.position.ConstProjectionPath;
import lansaren.ember.service.oms.risk.api.Position;
import lansaren.ember.service.oms.risk.api.RiskLimitDefinition;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

public class LimitDefinitions {

    private final long intervalMs;

    public LimitDefinitions(Duration timeIntervalForFrequencyChecks) {
        this.intervalMs = timeIntervalForFrequencyChecks.toMillis();
    }

    /** A new definition of the built-in limit with that name, or null. */
    public RiskLimitDefinition get(String name) {
        switch (name) {
            case "MaxOrderSize":
                return limit(name, (limit, path, buy, quantity, timestamp, position) ->
                        Decimal64Utils.isGreater(quantity, limit) ? exceeded(name, "Order size", quantity, limit) : null);
            case "MaxPosition":
                return limit(name, (limit, path, buy, quantity, timestamp, position) -> {
                    if (position == null)
                        return null;
                    final long open = Decimal64Utils.add(position.getOpenQuantity(buy), quantity);
                    final long projected = Decimal64Utils.add(position.getActualPositionSize(), buy ? open : Decimal64Utils.negate(open));
                    return Decimal64Utils.isGreater(Decimal64Utils.abs(projected), limit) ? exceeded(name, "Projected position of " + path, projected, limit) : null;
                });
            case "MaxOrdersPerInterval":
                final Map<String, ArrayDeque<Long>> times = new HashMap<>();
                return limit(name, (limit, path, buy, quantity, timestamp, position) -> {
                    final ArrayDeque<Long> window = times.computeIfAbsent(path.toString(), key -> new ArrayDeque<>());
                    while (!window.isEmpty() && window.peekFirst() <= timestamp - intervalMs)
                        window.pollFirst();
                    if (window.size() + 1 > Decimal64Utils.toDouble(limit))
                        return exceeded(name, "Order count in " + intervalMs + " ms", Decimal64Utils.fromLong(window.size() + 1), limit);
                    window.addLast(timestamp);
                    return null;
                });
            default:
                return null;
        }
    }

    /** No built-in limit counts positions. */
    public static boolean isPositionsCounterLimit(String name) {
        return false;
    }

    private static String exceeded(String name, String what, long value, long limit) {
        return what + " " + Decimal64Utils.toString(value) + " exceeds " + name + " limit " + Decimal64Utils.toString(limit);
    }

    private static RiskLimitDefinition limit(String name, Check check) {
        return new RiskLimitDefinition() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public CharSequence check(long limit, ConstProjectionPath path, boolean buy, long quantity, long timestamp, Position position) {
                return check.check(limit, path, buy, quantity, timestamp, position);
            }
        };
    }

    private interface Check {
        CharSequence check(long limit, ConstProjectionPath path, boolean buy, long quantity, long timestamp, Position position);
    }
}
