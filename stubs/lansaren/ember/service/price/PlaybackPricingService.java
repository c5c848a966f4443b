// Stand-in for the server's pricing service: prices from messages the caller feeds, for backtests.
package lansaren.ember.service.price;

import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.ember.message.smd.BondUpdate;
import lansaren.ember.message.smd.CfdUpdate;
import lansaren.ember.message.smd.CurrencyUpdate;
import lansaren.ember.message.smd.CustomInstrumentUpdate;
import lansaren.ember.message.smd.EquityUpdate;
import lansaren.ember.message.smd.EtfUpdate;
import lansaren.ember.message.smd.FutureUpdate;
import lansaren.ember.message.smd.IndexUpdate;
import lansaren.ember.message.smd.OptionUpdate;
import lansaren.ember.message.smd.SyntheticUpdate;
import lansaren.ember.service.InstrumentUpdateHandler;

public class PlaybackPricingService extends AbstractPricingService implements InstrumentUpdateHandler {
    public PlaybackPricingService() {
        super(AlphanumericCodec.encode("USD"));
    }

    @Override
    public void onCurrencyUpdate(CurrencyUpdate update) {
        onInstrument(update);
    }

    @Override
    public void onBondUpdate(BondUpdate update) {
    }

    @Override
    public void onCfdUpdate(CfdUpdate update) {
    }

    @Override
    public void onCustomInstrumentUpdate(CustomInstrumentUpdate update) {
    }

    @Override
    public void onEquityUpdate(EquityUpdate update) {
    }

    @Override
    public void onEtfUpdate(EtfUpdate update) {
    }

    @Override
    public void onFutureUpdate(FutureUpdate update) {
    }

    @Override
    public void onIndexUpdate(IndexUpdate update) {
    }

    @Override
    public void onOptionUpdate(OptionUpdate update) {
    }

    @Override
    public void onSyntheticUpdate(SyntheticUpdate update) {
    }

    @Override
    public void close() {
    }
}
