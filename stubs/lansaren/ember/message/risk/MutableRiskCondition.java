// Stand-in for the trading message library: mutable risk table condition cell.
package lansaren.ember.message.risk;

import lansaren.anvil.message.MutableMessage;

public class MutableRiskCondition extends MutableMessage implements RiskCondition {
    private ProjectionKey key;
    private CharSequence value;

    public ProjectionKey getKey() { return key; }
    public void setKey(ProjectionKey value) { key = value; }
    public boolean hasKey() { return key != null; }
    public CharSequence getValue() { return value; }
    public void setValue(CharSequence value) { this.value = str(value); }
    public boolean hasValue() { return value != null; }
}
