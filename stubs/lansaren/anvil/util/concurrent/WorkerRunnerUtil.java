// Stand-in for the anvil utility library: spreads workers over a limited number of runner threads.
package lansaren.anvil.util.concurrent;

import lansaren.anvil.util.concurrent.strategy.IdleStrategy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ThreadFactory;
import java.util.function.Supplier;

public final class WorkerRunnerUtil {

    private WorkerRunnerUtil() {
    }

    /** Worker i goes to runner i % threads; each runner polls its workers in turn. */
    public static Collection<WorkerRunner> splitWorkersBetweenRunners(final List<? extends Worker> workers, final int maxThreads,
                                                                      final ThreadFactory threadFactory,
                                                                      final Supplier<IdleStrategy> idleStrategySupplier) {
        final int threads = Math.max(1, Math.min(maxThreads, workers.size()));
        final List<List<Worker>> groups = new ArrayList<>();
        for (int i = 0; i < threads; i++)
            groups.add(new ArrayList<>());
        for (int i = 0; i < workers.size(); i++)
            groups.get(i % threads).add(workers.get(i));

        final List<WorkerRunner> runners = new ArrayList<>(threads);
        for (final List<Worker> group : groups)
            runners.add(new WorkerRunner(threadFactory, new CompositeWorker(group), idleStrategySupplier.get()));
        return runners;
    }

    private static final class CompositeWorker implements Worker {

        private final List<Worker> workers;

        CompositeWorker(final List<Worker> workers) {
            this.workers = workers;
        }

        @Override
        public void onOpen() {
            workers.forEach(Worker::onOpen);
        }

        @Override
        public int doWork() {
            int work = 0;
            for (final Worker worker : workers)
                if (worker.active())
                    work += worker.doWork();
            return work;
        }

        @Override
        public void onClose() {
            workers.forEach(Worker::onClose);
        }

        @Override
        public boolean active() {
            for (final Worker worker : workers)
                if (worker.active())
                    return true;
            return false;
        }

        @Override
        public void deactivate() {
            workers.forEach(Worker::deactivate);
        }
    }
}
