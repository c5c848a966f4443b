// Stand-in for the anvil service framework: writes every inbound message to the journal before the service applies it; replays the journal at start.
package lansaren.anvil.service.proxy.journaled;

import lansaren.anvil.journal.Journal;
import lansaren.anvil.journal.JournalLoader;
import lansaren.anvil.journal.image.JournalImage;
import lansaren.anvil.journal.snapshot.JournalSnapshotSelector;
import lansaren.anvil.service.proxy.AbstractServiceProxy;
import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.buffer.MutableBuffer;
import lansaren.anvil.util.concurrent.AbstractWorker;
import lansaren.anvil.util.concurrent.WorkerRunner;
import lansaren.anvil.util.concurrent.buffer.MPSCRingBuffer;
import lansaren.anvil.util.concurrent.strategy.IdleStrategy;
import lansaren.anvil.util.counter.Counter;
import lansaren.cluster.service.ClusteredService;
import lansaren.ember.service.EmberInvoker;
import lansaren.ember.service.engine.EmberEngine;
import lansaren.ember.service.proxy.ClusteredEmber;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;

import java.util.concurrent.ThreadFactory;

/** The swapper thread forces written journal data to the disk. */
public class JournaledServiceProxy extends AbstractServiceProxy {

    private static final Log LOG = LogFactory.getLog(JournaledServiceProxy.class);
    private static final int QUEUE_CAPACITY = 16 * 1024 * 1024;

    private final JournalImage journal;
    private final JournalSnapshotSelector selector;
    private final Counter segmentMisses;
    private final WorkerRunner swapper;
    private volatile boolean unflushed;

    public JournaledServiceProxy(JournalImage journal, JournalSnapshotSelector selector, EmberEngine engine,
                                 EmberInvoker<? super EmberEngine> invoker, ThreadFactory engineThreadFactory,
                                 IdleStrategy engineIdleStrategy, ThreadFactory swapperThreadFactory, IdleStrategy swapperIdleStrategy,
                                 Counter inSucceeded, Counter inFailed, Counter inSegmentMisses) {
        this(journal, selector, new ClusteredEmber(engine, invoker), engineThreadFactory, engineIdleStrategy,
            swapperThreadFactory, swapperIdleStrategy, inSucceeded, inFailed, inSegmentMisses);
    }

    public JournaledServiceProxy(JournalImage journal, JournalSnapshotSelector selector, ClusteredService service,
                                 ThreadFactory serviceThreadFactory, IdleStrategy serviceIdleStrategy, ThreadFactory swapperThreadFactory,
                                 IdleStrategy swapperIdleStrategy, Counter inSucceeded, Counter inFailed, Counter inSegmentMisses) {
        super(new MPSCRingBuffer(QUEUE_CAPACITY), service, serviceThreadFactory, serviceIdleStrategy, inSucceeded, inFailed);
        this.journal = journal;
        this.selector = selector;
        this.segmentMisses = inSegmentMisses;
        this.swapper = new WorkerRunner(swapperThreadFactory, new AbstractWorker() {
            @Override
            public int doWork() {
                return flush();
            }
        }, swapperIdleStrategy);
    }

    @Override
    public void open() {
        swapper.open();
        super.open();
    }

    @Override
    protected void start() {
        int messages = 0;
        try (JournalLoader loader = new JournalLoader(journal.directory(), selector, true)) {
            int read;
            while ((read = loader.read((type, buffer, offset, length) -> service.onMessage(type, buffer, offset, length, true))) >= 0)
                messages += read;
        }
        LOG.info("Journal replayed: %s messages from %s").with(messages).with(journal.directory());
    }

    @Override
    public void onMessage(int messageType, Buffer buffer, int offset, int length) {
        synchronized (journal) {
            final long position = journal.position();
            journal.write(messageType, (MutableBuffer) buffer, offset, length);
            if (segmentMisses != null && journal.position() - position > Journal.FRAME_HEADER + length)
                segmentMisses.increment();
        }
        unflushed = true;
        service.onMessage(messageType, buffer, offset, length, false);
    }

    private int flush() {
        if (!unflushed)
            return 0;
        unflushed = false;
        synchronized (journal) {
            journal.flush();
        }
        return 1;
    }

    @Override
    public void close() {
        super.close();
        swapper.close();
        flush();
        journal.close();
    }
}
