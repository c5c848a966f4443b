// Stand-in for the anvil service framework: runs the engine on its thread behind an in-memory queue (no journal).
package lansaren.anvil.service.proxy.queued;

import lansaren.anvil.service.proxy.AbstractServiceProxy;
import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.concurrent.buffer.MPSCRingBuffer;
import lansaren.anvil.util.concurrent.strategy.IdleStrategy;
import lansaren.anvil.util.counter.Counter;
import lansaren.ember.service.EmberInvoker;
import lansaren.ember.service.engine.EmberEngine;
import lansaren.ember.service.proxy.ClusteredEmber;

import java.util.concurrent.ThreadFactory;

public class QueuedServiceProxy extends AbstractServiceProxy {

    public QueuedServiceProxy(MPSCRingBuffer queue, EmberEngine engine, EmberInvoker<? super EmberEngine> invoker,
                              ThreadFactory threadFactory, IdleStrategy idleStrategy, Counter failedOffers) {
        super(queue, new ClusteredEmber(engine, invoker), threadFactory, idleStrategy, null, failedOffers);
    }

    @Override
    public void onMessage(int messageType, Buffer buffer, int offset, int length) {
        service.onMessage(messageType, buffer, offset, length, false);
    }
}
