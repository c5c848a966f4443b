/*
 * Decides whether a task is started again and how long to wait first, driven by callbacks:
 * onPending before each start, onRunning once the task runs, then onFailing or onSucceeding when
 * it ends. fails counts failures since the last onRunning, tries counts granted starts, and period
 * is the wait in milliseconds read from the delay, 0 until a callback sets it.
 */
package lansaren.ember.util;

import lansaren.anvil.util.ShutdownSignal;
import lansaren.anvil.util.annotation.Timestamp;
import lansaren.anvil.util.delay.Delay;

import java.util.concurrent.TimeUnit;

public final class RestartStrategy {

    private final RestartPolicy policy;
    private final Delay delay;

    private long fails;
    private long tries;
    @Timestamp
    private long period;

    public RestartStrategy(RestartPolicy policy, Delay delay) {
        this.policy = policy;
        this.delay = delay;
    }

    public boolean onPending(final ShutdownSignal signal) {
        boolean attempt = false;

        if (policy == RestartPolicy.ALWAYS) {
            attempt = true;
        } else
        if (policy == RestartPolicy.ON_FAILURE) {
            // After onRunning then onSucceeding, fails stays 0, so no retry; after onRunning then
            // onFailing, fails is 1, so it retries.
            attempt = (tries == 0 || fails > 0);
        } else
        if (policy == RestartPolicy.NEVER) {
            attempt = (tries == 0);
        }

        if (attempt && !signal.await(period, TimeUnit.MILLISECONDS)) {
            tries += 1;
            return true;
        }
        return false;
    }

    public void onRunning() {
        fails = 0;
        delay.reset();
        period = delay.get();
    }

    public void onSucceeding() {

    }

    public void onFailing() {
        // The first failure after onRunning waits the delay's reset value; only a second failure
        // with no onRunning between them calls increase.
        if ((fails += 1) > 1) {
            delay.increase();
        }
        period = delay.get();
    }
}
