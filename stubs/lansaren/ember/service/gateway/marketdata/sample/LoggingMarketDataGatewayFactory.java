// Stand-in for a market data gateway plug-in: logs the messages of TimeBase streams while the node leads.
package lansaren.ember.service.gateway.marketdata.sample;

import lansaren.anvil.message.NodeStatus;
import lansaren.anvil.message.NodeStatusEvent;
import lansaren.anvil.util.annotation.Optional;
import lansaren.anvil.util.annotation.Required;
import lansaren.ember.service.ServiceFactory;
import lansaren.ember.service.algorithm.MarketSupplier;
import lansaren.ember.service.gateway.marketdata.MarketDataGateway;
import lansaren.ember.service.gateway.marketdata.MarketDataGatewayContext;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;

import java.util.List;

public class LoggingMarketDataGatewayFactory implements ServiceFactory<MarketDataGateway, MarketDataGatewayContext> {
    @Required
    private List<String> streams;

    @Optional
    private List<String> symbols;

    public void setStreams(List<String> streams) {
        this.streams = streams;
    }

    public void setSymbols(List<String> symbols) {
        this.symbols = symbols;
    }

    @Override
    public MarketDataGateway create(MarketDataGatewayContext context) {
        Log log = LogFactory.getLog("ember.marketdata." + context.getName());
        MarketSupplier poller = context.getPollerFactory().create(streams, symbols);
        return new MarketDataGateway() {
            private boolean leader;

            @Override
            public int doWork() {
                return leader ? poller.poll(message -> log.info("%s").with(message)) : 0;
            }

            @Override
            public void onNodeStatusEvent(NodeStatusEvent event) {
                boolean wasLeader = leader;
                leader = event.getNodeStatus() == NodeStatus.LEADER;
                if (leader && !wasLeader) {
                    poller.open();
                }
            }

            @Override
            public void open() {
            }

            @Override
            public void close() {
                poller.close();
            }
        };
    }
}
