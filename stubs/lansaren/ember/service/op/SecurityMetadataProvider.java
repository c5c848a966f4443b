// Stand-in for the order service framework: instrument records by symbol.
package lansaren.ember.service.op;

import lansaren.ember.service.data.ExtendedInstrumentInfo;

public interface SecurityMetadataProvider {

    /** Returns the instrument of this symbol, or null. */
    ExtendedInstrumentInfo get(CharSequence symbol);
}
