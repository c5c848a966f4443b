/*
 * Runs one algorithm synchronously for a backtest. Market messages go straight to the algorithm.
 * Each trade message is encoded into a reused buffer and handed, with its type, to the
 * service-side invoker together with the proxy. The proxy and worker share one single-producer
 * single-consumer ring buffer built in the constructor, and work() runs that worker until it stops
 * reporting progress.
 */
package lansaren.ember.algorithm.backtest;

import lansaren.anvil.util.buffer.ExpandableArrayBuffer;
import lansaren.anvil.util.buffer.MutableBuffer;
import lansaren.anvil.util.codec.MonoEncoder;
import lansaren.anvil.util.concurrent.buffer.RingBuffer;
import lansaren.anvil.util.concurrent.buffer.SPSCRingBuffer;
import lansaren.anvil.util.concurrent.strategy.BackoffIdleStrategy;
import lansaren.anvil.util.counter.NoOpCounterFactory;
import lansaren.ember.message.EmberEncoder;
import lansaren.ember.message.common.ApiMessage;
import lansaren.ember.service.algorithm.Algorithm;
import lansaren.ember.service.algorithm.impl.AlgorithmProxy;
import lansaren.ember.service.algorithm.impl.AlgorithmWorker;
import lansaren.qsrv.hf.pub.InstrumentMessage;

class AlgorithmInvoker {
    private final lansaren.ember.service.algorithm.impl.AlgorithmInvoker tradeInvoker = new lansaren.ember.service.algorithm.impl.AlgorithmInvoker();
    /**
     * Starts at 64 KiB and can grow. Every trade message is encoded at offset 0, so each call
     * overwrites the bytes of the previous one.
     */
    private final MutableBuffer buffer = new ExpandableArrayBuffer(64 * 1024);
    private final Algorithm algorithm;
    private final AlgorithmProxy algorithmProxy;
    private final AlgorithmWorker algorithmWorker;

    public AlgorithmInvoker(Algorithm algorithm) {
        // A 64 MiB queue; the proxy is its producer and the worker its consumer.
        RingBuffer queue = new SPSCRingBuffer(64 * 1024 * 1024);
        AlgorithmWorker worker = new AlgorithmWorker(queue, algorithm, null);
        AlgorithmProxy proxy = new AlgorithmProxy(
            algorithm.getId(), algorithm.getName(), queue, worker,
            Thread::new, new BackoffIdleStrategy(), NoOpCounterFactory.INSTANCE, false, false);

        // finalize
        this.algorithm = algorithm;
        this.algorithmProxy = proxy;
        this.algorithmWorker = worker;
    }

    public void onMarketMessage(InstrumentMessage message) {
        algorithm.onMarketMessage(message);
    }

    @SuppressWarnings("unchecked")
    public void onTradeMessage(ApiMessage message) {
        MonoEncoder<ApiMessage> codec = EmberEncoder.INSTANCE.getEncoder(message);
        int messageType = codec.getMessageType();

        // The returned length bounds the bytes handed on, so stale bytes from a longer earlier
        // message past that point are never read.
        int messageLength = codec.encode(message, buffer, 0);
        tradeInvoker.invoke(false, messageType, buffer, 0, messageLength, algorithmProxy);
    }

    public int work() {
        int workDone = 0;
        int lastWork;
        // Each pass calls doWork twice, and the loop stops at the first pass that adds nothing.
        // For example, passes yielding 3+1 and then 0+0 return 4.
        do {
            lastWork = workDone;
            workDone += algorithmWorker.doWork();
            workDone += algorithmWorker.doWork();
        } while (workDone != lastWork);
        return workDone;
    }
}
