// Stand-in for the order service framework: the engine's instruments by symbol, fed by instrument updates.
package lansaren.ember.service.engine;

import lansaren.ember.message.smd.*;
import lansaren.ember.service.InstrumentUpdateHandler;
import lansaren.ember.service.op.SecurityMetadataProvider;
import lansaren.ember.service.price.api.PricingService;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public class EngineSecurityMetadataService implements SecurityMetadataProvider, InstrumentUpdateHandler, Consumer<InstrumentUpdate> {

    private final PricingService pricingService;
    private final ExtendedInstrumentInfoFactory<? extends EngineInstrumentInfo> factory;
    private final Map<String, EngineInstrumentInfo> instruments;

    public EngineSecurityMetadataService(PricingService pricingService, int capacity) {
        this(pricingService, capacity, null);
    }

    EngineSecurityMetadataService(PricingService pricingService, int capacity, ExtendedInstrumentInfoFactory<? extends EngineInstrumentInfo> factory) {
        this.pricingService = pricingService;
        this.factory = factory;
        this.instruments = new HashMap<>(Math.max(16, capacity * 2));
    }

    public PricingService getPricingService() {
        return pricingService;
    }

    @Override
    public EngineInstrumentInfo get(CharSequence symbol) {
        return (symbol == null) ? null : instruments.get(symbol.toString());
    }

    @Override
    public void accept(InstrumentUpdate update) {
        if (!update.hasSymbol())
            return;
        final String symbol = update.getSymbol().toString();
        EngineInstrumentInfo info = instruments.get(symbol);
        if (info == null) {
            info = (factory == null) ? new EngineInstrumentInfo() : factory.create(update);
            instruments.put(symbol, info);
        }
        info.update(update);
    }

    @Override
    public void onBondUpdate(BondUpdate update) {
        accept(update);
    }

    @Override
    public void onCfdUpdate(CfdUpdate update) {
        accept(update);
    }

    @Override
    public void onCurrencyUpdate(CurrencyUpdate update) {
        accept(update);
    }

    @Override
    public void onCustomInstrumentUpdate(CustomInstrumentUpdate update) {
        accept(update);
    }

    @Override
    public void onEquityUpdate(EquityUpdate update) {
        accept(update);
    }

    @Override
    public void onEtfUpdate(EtfUpdate update) {
        accept(update);
    }

    @Override
    public void onFutureUpdate(FutureUpdate update) {
        accept(update);
    }

    @Override
    public void onIndexUpdate(IndexUpdate update) {
        accept(update);
    }

    @Override
    public void onOptionUpdate(OptionUpdate update) {
        accept(update);
    }

    @Override
    public void onSyntheticUpdate(SyntheticUpdate update) {
        accept(update);
    }
}
