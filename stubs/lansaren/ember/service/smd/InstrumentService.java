// Stand-in for the server's security metadata service: runs the instrument consumer on its own thread.
package lansaren.ember.service.smd;

import lansaren.anvil.service.Service;
import lansaren.anvil.util.concurrent.WorkerRunner;
import lansaren.anvil.util.concurrent.strategy.IdleStrategy;

import java.util.concurrent.ThreadFactory;

public class InstrumentService implements Service {
    private final WorkerRunner runner;

    public InstrumentService(TimebaseInstrumentConsumer consumer, IdleStrategy idleStrategy, ThreadFactory threadFactory) {
        this.runner = new WorkerRunner(threadFactory, consumer, idleStrategy);
    }

    @Override
    public void open() {
        runner.open();
    }

    @Override
    public void close() {
        runner.close();
    }
}
