// Stand-in for the order service framework: the engine's service as the rest of the server sees it: any thread may call it.
package lansaren.ember.service;

import lansaren.anvil.service.proxy.ServiceProxy;
import lansaren.anvil.util.counter.Counter;
import lansaren.ember.service.engine.EmberEngine;

import java.util.concurrent.TimeUnit;

/** Each call is encoded and offered to the engine proxy; components get their own counted views. */
public final class EmberServiceProxy extends EmberServiceProxyView implements EmberService {

    private final ServiceProxy proxy;
    private final EmberEngine engine;
    private final long shutdownTimeout;
    private final OrderRequestTransformer transformer;
    private volatile boolean closeSignaled;

    public EmberServiceProxy(ServiceProxy proxy, EmberEngine engine, long shutdownTimeout, OrderRequestTransformer transformer) {
        super(proxy, null, null, transformer);
        this.proxy = proxy;
        this.engine = engine;
        this.shutdownTimeout = shutdownTimeout;
        this.transformer = transformer;
        engine.setInput(this);
    }

    public long term() {
        return engine.term();
    }

    public EmberServiceProxyView viewOf(Counter failed, Counter succeeded) {
        return new EmberServiceProxyView(proxy, failed, succeeded, transformer);
    }

    public ServiceProxy proxy() {
        return proxy;
    }

    @Override
    public void open() {
        proxy.open();
    }

    public void signalToClose() {
        closeSignaled = true;
        proxy.signalToClose();
    }

    public boolean awaitClose(long timeout, TimeUnit unit) {
        return proxy.awaitClose(timeout, unit);
    }

    /** Without an earlier signalToClose, first lets the engine drain its queue for up to the shutdown timeout. */
    @Override
    public void close() {
        if (!closeSignaled) {
            signalToClose();
            awaitClose(shutdownTimeout, TimeUnit.MILLISECONDS);
        }
        proxy.close();
    }
}
