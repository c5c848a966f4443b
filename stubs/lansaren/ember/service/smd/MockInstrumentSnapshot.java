// Stand-in for the server's security metadata service: a fixed set of instruments for latency tests.
package lansaren.ember.service.smd;

import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.ember.message.smd.InstrumentType;
import lansaren.ember.message.smd.InstrumentUpdate;
import lansaren.ember.message.smd.MutableCurrencyUpdate;
import lansaren.ember.message.smd.MutableEquityUpdate;
import lansaren.ember.service.InstrumentSnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class MockInstrumentSnapshot implements InstrumentSnapshot {
    private final List<InstrumentUpdate> instruments;

    private MockInstrumentSnapshot(List<InstrumentUpdate> instruments) {
        this.instruments = instruments;
    }

    /** Equities AAPL, MSFT, IBM in USD and FX pairs EURUSD, GBPUSD, BTCUSD. */
    public static MockInstrumentSnapshot createDefault() {
        List<InstrumentUpdate> list = new ArrayList<>();
        for (String symbol : new String[]{"AAPL", "MSFT", "IBM"}) {
            MutableEquityUpdate equity = new MutableEquityUpdate();
            equity.setSymbol(symbol);
            equity.setInstrumentType(InstrumentType.EQUITY);
            equity.setCurrency(AlphanumericCodec.encode("USD"));
            list.add(equity);
        }
        for (String base : new String[]{"EUR", "GBP", "BTC"}) {
            MutableCurrencyUpdate pair = new MutableCurrencyUpdate();
            pair.setSymbol(base + "USD");
            pair.setInstrumentType(InstrumentType.FX);
            pair.setBaseCurrency(AlphanumericCodec.encode(base));
            pair.setCurrency(AlphanumericCodec.encode("USD"));
            list.add(pair);
        }
        return new MockInstrumentSnapshot(list);
    }

    @Override
    public int size() {
        return instruments.size();
    }

    @Override
    public void forEach(Consumer<InstrumentUpdate> consumer) {
        instruments.forEach(consumer);
    }
}
