package lansaren.ember.util;

import lansaren.ember.message.trade.CustomAttribute;

/**
 * A custom attribute copied out of a message, so that it outlives the message it came from.
 */
public class ReusableCustomAttribute implements CustomAttribute {

    private final int key;
    private final boolean hasKey;
    private final String value;

    public ReusableCustomAttribute(CustomAttribute source) {
        this.key = source.getKey();
        this.hasKey = source.hasKey();
        this.value = source.hasValue() ? source.getValue().toString() : null;
    }

    @Override
    public int getKey() {
        return key;
    }

    @Override
    public boolean hasKey() {
        return hasKey;
    }

    @Override
    public CharSequence getValue() {
        return value;
    }

    @Override
    public boolean hasValue() {
        return value != null;
    }
}
