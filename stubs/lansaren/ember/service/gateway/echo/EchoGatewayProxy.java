// Stand-in for the gateway framework: runs an echo gateway on its own thread.
package lansaren.ember.service.gateway.echo;

import lansaren.anvil.util.concurrent.buffer.SPSCRingBuffer;
import lansaren.anvil.util.concurrent.strategy.IdleStrategy;
import lansaren.anvil.util.counter.CounterFactory;
import lansaren.ember.service.gateway.trade.TradeGatewayProxy;

import java.util.concurrent.ThreadFactory;

public class EchoGatewayProxy extends TradeGatewayProxy implements EchoGateway {

    public EchoGatewayProxy(EchoGateway gateway, SPSCRingBuffer queue, ThreadFactory threadFactory, IdleStrategy idleStrategy,
                            CounterFactory counterFactory) {
        super(gateway, queue, threadFactory, idleStrategy, counterFactory);
    }
}
