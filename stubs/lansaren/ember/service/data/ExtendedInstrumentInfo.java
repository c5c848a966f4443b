// Stand-in for the order service framework: what the engine knows of an instrument.
package lansaren.ember.service.data;

import lansaren.ember.message.smd.InstrumentType;

public interface ExtendedInstrumentInfo {

    InstrumentType getInstrumentType();

    /** Quote currency, alphanumeric. */
    long getCurrency();

    /** Currency of orders that name none, alphanumeric. */
    long getDefaultOrderCurrency();

    boolean isInverseQuoted();

    /** Contract multiplier, decimal; NULL means 1. */
    long getMultiplier();
}
