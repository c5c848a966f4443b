// Stand-in for the central security master client: instruments, currencies and vendors.
package lansaren.securitymaster;

import lansaren.securitymaster.messages.CurrencyMessage;
import lansaren.securitymaster.messages.VendorMessage;
import lansaren.securitymaster.utils.Filter;
import lansaren.timebase.api.messages.securities.GenericInstrument;

import java.io.Closeable;
import java.util.Collection;

public interface InstrumentMetadataProvider extends Closeable {
    Collection<CurrencyMessage> getCurrencyInfo();

    Collection<CurrencyMessage> getCurrencyInfo(Filter filter);

    Collection<VendorMessage> getVendors();

    VendorMessage getVendor(String code);

    Collection<GenericInstrument> getInstruments();

    Collection<GenericInstrument> getInstrument(String name);

    GenericInstrument getInstrument(String vendor, String name);

    Collection<GenericInstrument> getInstruments(String vendor);

    Collection<GenericInstrument> getInstruments(Filter filter);

    Collection<GenericInstrument> getInstruments(String[] names);

    Collection<GenericInstrument> getInstruments(String vendor, String[] names);

    void subscribe(String name, MetadataChangeListener listener);

    void subscribeAll(MetadataChangeListener listener);

    void subscribeVendor(String vendor, MetadataChangeListener listener);
}
