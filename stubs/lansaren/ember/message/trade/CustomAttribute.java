// Stand-in for the trading message library: custom order attribute.
package lansaren.ember.message.trade;

public interface CustomAttribute {
    int getKey();
    boolean hasKey();
    CharSequence getValue();
    boolean hasValue();
}
