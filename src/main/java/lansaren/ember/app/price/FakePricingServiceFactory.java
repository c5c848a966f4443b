/*
 * Supplies a pricing service that answers with fixed per-symbol prices taken from configuration
 * instead of live data; init must fill the map before create is called, and create ignores all of
 * its arguments.
 */
package lansaren.ember.app.price;

import com.epam.deltix.dfp.Decimal64Utils;
import com.typesafe.config.Config;

import lansaren.anvil.util.annotation.Optional;
import lansaren.ember.app.ThreadFactories;
import lansaren.ember.service.InstrumentSnapshot;
import lansaren.ember.service.price.FixedPricingService;
import lansaren.ember.service.price.api.PricingService;
import lansaren.ember.util.ConfigAware;
import lansaren.qsrv.hf.tickdb.pub.DXTickDB;

import java.util.HashMap;
import java.util.Map;

public class FakePricingServiceFactory implements PricingServiceFactory, ConfigAware {
    @Optional
    private final Map<String, Long> fixedPrices = new HashMap<>();

    @Override
    public void init(Config config) {
        // getConfig throws if the fixedPrices section is absent, so this factory cannot start
        // without that section.
        Config fixedPricesConfig = config.getConfig("fixedPrices");

        for (String symbol : fixedPricesConfig.root().keySet()) {
            // Each value is a decimal string parsed into the Decimal64 long encoding before it is
            // stored under its symbol.
            long price = Decimal64Utils.parse(fixedPricesConfig.getString(symbol));
            fixedPrices.put(symbol, price);
        }
    }

    @Override
    public PricingService create(DXTickDB timebase, InstrumentSnapshot snapshot, ThreadFactories threadFactories) {
        return new FixedPricingService(fixedPrices, Decimal64Utils.NULL);
    }
}
