// Stand-in for the trading message library: risk table condition cell.
package lansaren.ember.message.risk;

public interface RiskCondition {
    ProjectionKey getKey();
    boolean hasKey();
    CharSequence getValue();
    boolean hasValue();
}
