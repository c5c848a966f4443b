// Stand-in for the trading message library: mutable custom order attribute.
package lansaren.ember.message.trade;

import lansaren.anvil.message.MutableMessage;

public class MutableCustomAttribute extends MutableMessage implements CustomAttribute {
    private int key = Integer.MIN_VALUE;
    private CharSequence value;

    public int getKey() { return key; }
    public void setKey(int value) { key = value; }
    public boolean hasKey() { return key != Integer.MIN_VALUE; }
    public CharSequence getValue() { return value; }
    public void setValue(CharSequence value) { this.value = str(value); }
    public boolean hasValue() { return value != null; }
}
