// Stand-in for the trading message library: risk table limit cell.
package lansaren.ember.message.risk;

public interface RiskLimit {
    CharSequence getName();
    boolean hasName();
    CharSequence getValue();
    boolean hasValue();
}
