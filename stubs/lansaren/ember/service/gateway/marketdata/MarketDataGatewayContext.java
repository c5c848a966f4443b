// Stand-in for the server's market data gateway framework: what a gateway plug-in is given.
package lansaren.ember.service.gateway.marketdata;

import lansaren.anvil.util.clock.CachedEpochClock;
import lansaren.anvil.util.clock.EpochClock;
import lansaren.anvil.util.counter.CounterFactory;
import lansaren.efix.agent.AgentGatewayControl;
import lansaren.ember.service.InstrumentSnapshot;
import lansaren.ember.service.gateway.authentication.GatewayAuthentication;
import lansaren.ember.service.gateway.clientdb.api.GatewayClientInfo;
import lansaren.qsrv.hf.tickdb.pub.DXTickDB;

import java.util.List;
import java.util.concurrent.ThreadFactory;

public class MarketDataGatewayContext {
    private final String name;
    private final TimeBaseMessagePollerFactory pollerFactory;

    public MarketDataGatewayContext(String name, EpochClock clock, CachedEpochClock cachedClock, CounterFactory counterFactory,
                                    ThreadFactory threadFactory, InstrumentSnapshot instrumentSnapshot, List<GatewayClientInfo> clients,
                                    TimeBaseMessagePollerFactory pollerFactory, DXTickDB timebase, AgentGatewayControl agent,
                                    GatewayAuthentication authentication) {
        this.name = name;
        this.pollerFactory = pollerFactory;
    }

    public String getName() {
        return name;
    }

    public TimeBaseMessagePollerFactory getPollerFactory() {
        return pollerFactory;
    }
}
