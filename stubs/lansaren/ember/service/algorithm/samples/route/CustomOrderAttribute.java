// Stand-in for the server's algorithm samples: a custom order attribute of fixed key and value.
package lansaren.ember.service.algorithm.samples.route;

import lansaren.ember.message.trade.CustomAttribute;

public class CustomOrderAttribute implements CustomAttribute {
    private final int key;
    private final String value;

    public CustomOrderAttribute(int key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public int getKey() {
        return key;
    }

    @Override
    public boolean hasKey() {
        return true;
    }

    @Override
    public CharSequence getValue() {
        return value;
    }

    @Override
    public boolean hasValue() {
        return value != null;
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
