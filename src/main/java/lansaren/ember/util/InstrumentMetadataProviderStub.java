/*
 * Satisfies the instrument metadata interface with no data at all. Every collection query returns
 * an empty list and the two single-item lookups return null. The three subscribe methods and close
 * do nothing, so a listener passed in is never called.
 */
package lansaren.ember.util;

import lansaren.securitymaster.InstrumentMetadataProvider;
import lansaren.securitymaster.MetadataChangeListener;
import lansaren.securitymaster.messages.CurrencyMessage;
import lansaren.securitymaster.messages.VendorMessage;
import lansaren.securitymaster.utils.Filter;
import lansaren.timebase.api.messages.securities.GenericInstrument;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;

public class InstrumentMetadataProviderStub implements InstrumentMetadataProvider {
    @Override
    public Collection<CurrencyMessage> getCurrencyInfo() {
        // Collections.emptyList() is immutable, so a caller that adds to or removes from any
        // collection returned here gets UnsupportedOperationException.
        return Collections.emptyList();
    }

    @Override
    public Collection<CurrencyMessage> getCurrencyInfo(Filter filter) {
        return Collections.emptyList();
    }

    @Override
    public Collection<VendorMessage> getVendors() {
        return Collections.emptyList();
    }

    /**
     * Returns null for every code, so a caller must treat null as an unknown vendor rather than
     * expect an exception.
     */
    @Override
    public VendorMessage getVendor(String code) {
        return null;
    }

    @Override
    public Collection<GenericInstrument> getInstruments() {
        return Collections.emptyList();
    }

    @Override
    public Collection<GenericInstrument> getInstrument(String name) {
        return Collections.emptyList();
    }

    /**
     * The name-only overload returns an empty collection, but this vendor-and-name lookup returns
     * null when nothing matches, which here is on every call.
     */
    @Override
    public GenericInstrument getInstrument(String vendor, String name) {
        return null;
    }

    @Override
    public Collection<GenericInstrument> getInstruments(String vendor) {
        return Collections.emptyList();
    }

    @Override
    public Collection<GenericInstrument> getInstruments(Filter filter) {
        return Collections.emptyList();
    }

    @Override
    public Collection<GenericInstrument> getInstruments(String[] names) {
        return Collections.emptyList();
    }

    @Override
    public Collection<GenericInstrument> getInstruments(String vendor, String[] names) {
        return Collections.emptyList();
    }

    @Override
    public void subscribe(String name, MetadataChangeListener listener) {

    }

    @Override
    public void subscribeAll(MetadataChangeListener listener) {

    }

    @Override
    public void subscribeVendor(String vendor, MetadataChangeListener listener) {

    }

    @Override
    public void close() throws IOException {

    }
}
