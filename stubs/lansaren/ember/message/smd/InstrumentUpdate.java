// Stand-in for the trading message library: instrument update.
package lansaren.ember.message.smd;

import lansaren.ember.message.common.ApiMessage;

public interface InstrumentUpdate extends ApiMessage {
    CharSequence getSymbol();
    boolean hasSymbol();
    InstrumentType getInstrumentType();
    boolean hasInstrumentType();
    long getExchangeId();
    boolean hasExchangeId();
    long getCurrency();
    boolean hasCurrency();
    long getMultiplier();
    boolean hasMultiplier();
}
