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
    private final EpochClock clock;
    private final CachedEpochClock cachedClock;
    private final CounterFactory counterFactory;
    private final ThreadFactory threadFactory;
    private final InstrumentSnapshot instrumentSnapshot;
    private final List<GatewayClientInfo> clients;
    private final TimeBaseMessagePollerFactory pollerFactory;
    private final DXTickDB timebase;
    private final AgentGatewayControl agent;
    private final GatewayAuthentication authentication;

    public MarketDataGatewayContext(String name, EpochClock clock, CachedEpochClock cachedClock, CounterFactory counterFactory,
                                    ThreadFactory threadFactory, InstrumentSnapshot instrumentSnapshot, List<GatewayClientInfo> clients,
                                    TimeBaseMessagePollerFactory pollerFactory, DXTickDB timebase, AgentGatewayControl agent,
                                    GatewayAuthentication authentication) {
        this.name = name;
        this.clock = clock;
        this.cachedClock = cachedClock;
        this.counterFactory = counterFactory;
        this.threadFactory = threadFactory;
        this.instrumentSnapshot = instrumentSnapshot;
        this.clients = clients;
        this.pollerFactory = pollerFactory;
        this.timebase = timebase;
        this.agent = agent;
        this.authentication = authentication;
    }

    public String getName() {
        return name;
    }

    public EpochClock getClock() {
        return clock;
    }

    /** Updated by the pollers as they poll. */
    public CachedEpochClock getCachedClock() {
        return cachedClock;
    }

    public CounterFactory getCounterFactory() {
        return counterFactory;
    }

    public ThreadFactory getThreadFactory() {
        return threadFactory;
    }

    public InstrumentSnapshot getInstrumentSnapshot() {
        return instrumentSnapshot;
    }

    /** May be null when the client database has no sessions for the gateway. */
    public List<GatewayClientInfo> getClients() {
        return clients;
    }

    public TimeBaseMessagePollerFactory getPollerFactory() {
        return pollerFactory;
    }

    public DXTickDB getTimebase() {
        return timebase;
    }

    public AgentGatewayControl getAgent() {
        return agent;
    }

    public GatewayAuthentication getAuthentication() {
        return authentication;
    }
}
