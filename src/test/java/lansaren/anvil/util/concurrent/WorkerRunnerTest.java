package lansaren.anvil.util.concurrent;

import lansaren.anvil.util.concurrent.strategy.NoOpIdleStrategy;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;

class WorkerRunnerTest {

    @Test
    void closeStopsAWorkerThatNeverDeactivatesAndRunsItsHooksOnItsThread() throws Exception {
        final List<String> events = new CopyOnWriteArrayList<>();
        final Worker worker = new Worker() {
            public void onOpen() {
                events.add("open " + Thread.currentThread().getName());
            }

            public int doWork() {
                if (events.size() == 1)
                    throw new IllegalStateException("logged, the loop goes on");
                if (events.size() == 2)
                    events.add("work");
                return 0;
            }

            public void onClose() {
                events.add("close " + Thread.currentThread().getName());
            }

            public boolean active() {
                return true;
            }

            public void deactivate() {
            }
        };

        final WorkerRunner runner = new WorkerRunner(new NamedThreadFactory("test-worker"), worker, NoOpIdleStrategy.INSTANCE,
            error -> events.add("error"));
        runner.open();
        while (events.size() < 3)
            Thread.sleep(1);
        runner.close();

        assertEquals(List.of("open test-worker", "error", "work", "close test-worker"), events);
    }
}
