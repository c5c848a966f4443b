// Stand-in for the order service framework: the engine as a cluster service: each journaled message is decoded and applied to it.
package lansaren.ember.service.proxy;

import lansaren.anvil.util.buffer.Buffer;
import lansaren.cluster.service.ClusteredService;
import lansaren.ember.service.EmberInvoker;
import lansaren.ember.service.engine.EmberEngine;

public final class ClusteredEmber implements ClusteredService {

    private final EmberEngine engine;
    private final EmberInvoker<? super EmberEngine> invoker;
    private boolean recovering;

    public ClusteredEmber(EmberEngine engine) {
        this(engine, new EmberInvoker<EmberEngine>());
    }

    public ClusteredEmber(EmberEngine engine, EmberInvoker<? super EmberEngine> invoker) {
        this.engine = engine;
        this.invoker = invoker;
    }

    @Override
    public void onMessage(int messageType, Buffer buffer, int offset, int length, boolean recovering) {
        if (this.recovering != recovering) {
            this.recovering = recovering;
            engine.setRecovering(recovering);
        }
        invoker.invoke(true, messageType, buffer, offset, length, engine);
    }

    @Override
    public int doWork() {
        return engine.doWork();
    }

    @Override
    public void open() {
        if (recovering) {
            recovering = false;
            engine.setRecovering(false);
        }
        engine.open();
    }

    @Override
    public void close() {
        engine.close();
    }
}
