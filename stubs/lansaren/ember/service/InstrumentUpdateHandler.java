// Stand-in for the order service framework: receiver of security metadata updates.
package lansaren.ember.service;

import lansaren.ember.message.smd.*;

public interface InstrumentUpdateHandler {

    void onBondUpdate(BondUpdate update);

    void onCfdUpdate(CfdUpdate update);

    void onCurrencyUpdate(CurrencyUpdate update);

    void onCustomInstrumentUpdate(CustomInstrumentUpdate update);

    void onEquityUpdate(EquityUpdate update);

    void onEtfUpdate(EtfUpdate update);

    void onFutureUpdate(FutureUpdate update);

    void onIndexUpdate(IndexUpdate update);

    void onOptionUpdate(OptionUpdate update);

    void onSyntheticUpdate(SyntheticUpdate update);

    /** Calls the handler method that matches the update's type; subtypes are tested before their bases. */
    static void dispatch(InstrumentUpdate update, InstrumentUpdateHandler handler) {
        if (update instanceof IndexUpdate)
            handler.onIndexUpdate((IndexUpdate) update);
        else if (update instanceof EtfUpdate)
            handler.onEtfUpdate((EtfUpdate) update);
        else if (update instanceof EquityUpdate)
            handler.onEquityUpdate((EquityUpdate) update);
        else if (update instanceof FutureUpdate)
            handler.onFutureUpdate((FutureUpdate) update);
        else if (update instanceof CurrencyUpdate)
            handler.onCurrencyUpdate((CurrencyUpdate) update);
        else if (update instanceof OptionUpdate)
            handler.onOptionUpdate((OptionUpdate) update);
        else if (update instanceof BondUpdate)
            handler.onBondUpdate((BondUpdate) update);
        else if (update instanceof SyntheticUpdate)
            handler.onSyntheticUpdate((SyntheticUpdate) update);
        else if (update instanceof CfdUpdate)
            handler.onCfdUpdate((CfdUpdate) update);
        else if (update instanceof CustomInstrumentUpdate)
            handler.onCustomInstrumentUpdate((CustomInstrumentUpdate) update);
    }
}
