// Stand-in for the server's algorithm framework: polls several market suppliers in turn.
package lansaren.ember.service.algorithm.impl;

import lansaren.anvil.util.CloseHelper;
import lansaren.ember.service.algorithm.MarketSupplier;
import lansaren.qsrv.hf.pub.InstrumentMessage;

import java.util.function.Consumer;

public class CompositeMarketSupplier implements MarketSupplier {
    private final MarketSupplier[] suppliers;

    public CompositeMarketSupplier(MarketSupplier[] suppliers) {
        this.suppliers = suppliers;
    }

    @Override
    public int poll(Consumer<InstrumentMessage> consumer) {
        int work = 0;
        for (MarketSupplier supplier : suppliers) {
            work += supplier.poll(consumer);
        }
        return work;
    }

    @Override
    public void open() {
        for (MarketSupplier supplier : suppliers) {
            supplier.open();
        }
    }

    @Override
    public void close() {
        CloseHelper.close(suppliers);
    }
}
