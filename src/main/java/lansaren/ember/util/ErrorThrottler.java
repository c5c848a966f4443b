package lansaren.ember.util;

/**
 * Tells a repeating error source whether it may report the current error: at most the manager's
 * limit per period; the count restarts when a new period begins.
 */
public class ErrorThrottler {

    private final ErrorThrottlerManager manager;
    private long periodStart = System.nanoTime();
    private int errors;

    public ErrorThrottler(ErrorThrottlerManager manager) {
        this.manager = manager;
    }

    public synchronized boolean checkLimit() {
        final long now = System.nanoTime();
        if (now - periodStart >= manager.getPeriodNanos()) {
            periodStart = now;
            errors = 0;
        }
        return ++errors <= manager.getMaxErrorsPerPeriod();
    }
}
