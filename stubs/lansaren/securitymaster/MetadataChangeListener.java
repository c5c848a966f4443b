// Stand-in for the central security master client: told when an instrument definition changes.
package lansaren.securitymaster;

import lansaren.timebase.api.messages.securities.GenericInstrument;

public interface MetadataChangeListener {
    void onChanged(GenericInstrument instrument);
}
