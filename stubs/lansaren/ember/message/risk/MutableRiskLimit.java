// Stand-in for the trading message library: mutable risk table limit cell.
package lansaren.ember.message.risk;

import lansaren.anvil.message.MutableMessage;

public class MutableRiskLimit extends MutableMessage implements RiskLimit {
    private CharSequence name;
    private CharSequence value;

    public CharSequence getName() { return name; }
    public void setName(CharSequence value) { name = str(value); }
    public boolean hasName() { return name != null; }
    public CharSequence getValue() { return value; }
    public void setValue(CharSequence value) { this.value = str(value); }
    public boolean hasValue() { return value != null; }
}
