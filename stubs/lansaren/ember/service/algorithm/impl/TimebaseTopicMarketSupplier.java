// Stand-in for the server's algorithm framework: market data from a TimeBase topic; the stand-in's topic is a stream read live.
package lansaren.ember.service.algorithm.impl;

import lansaren.anvil.util.clock.EpochClock;
import lansaren.anvil.util.delay.Delay;
import lansaren.ember.util.ErrorThrottler;
import lansaren.qsrv.hf.pub.TypeLoader;
import lansaren.qsrv.hf.tickdb.pub.RemoteTickDB;

import java.util.Collections;

public class TimebaseTopicMarketSupplier extends TimebaseMarketSupplier {
    public TimebaseTopicMarketSupplier(RemoteTickDB timebase, String topic, EpochClock clock, Delay reconnectDelay,
                                       TypeLoader typeLoader, ErrorThrottler errorThrottler) {
        super(timebase, Collections.singletonList(topic), null, null, true, typeLoader, clock, reconnectDelay, errorThrottler);
    }
}
