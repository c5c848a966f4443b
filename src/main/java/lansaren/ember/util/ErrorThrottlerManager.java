package lansaren.ember.util;

import java.util.concurrent.TimeUnit;

/**
 * Limits shared by the error throttlers made with it: how many errors each may report per period.
 */
public class ErrorThrottlerManager {

    private final int maxErrorsPerPeriod = 10;
    private final long periodNanos = TimeUnit.MINUTES.toNanos(1);

    int getMaxErrorsPerPeriod() {
        return maxErrorsPerPeriod;
    }

    long getPeriodNanos() {
        return periodNanos;
    }
}
