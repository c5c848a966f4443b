// Stand-in for the server's pricing service: prices from TimeBase topics; the stand-in's topics are streams read live from now.
package lansaren.ember.service.price;

import lansaren.anvil.util.clock.SystemEpochClock;
import lansaren.anvil.util.concurrent.strategy.IdleStrategy;
import lansaren.anvil.util.delay.Delay;
import lansaren.ember.service.InstrumentSnapshot;
import lansaren.qsrv.hf.tickdb.pub.DXTickDB;

import java.util.concurrent.ThreadFactory;

public class TimebaseTopicPricingService extends TimebasePricingService {
    public TimebaseTopicPricingService(PricingServiceSettings settings, DXTickDB timebase, InstrumentSnapshot snapshot,
                                       SystemEpochClock clock, Delay reconnectDelay, IdleStrategy idleStrategy, ThreadFactory threadFactory) {
        super(settings.getLiveSubscription().getTopics(), clock.time(), settings, timebase, snapshot, clock, reconnectDelay, idleStrategy, threadFactory);
    }
}
