/*
 * Prints console progress on a single line that is rewritten in place with a carriage return,
 * throttled to at most one update per second, and a final summary line ending in a newline. Eta is
 * updated with each printed sample to supply duration, remaining time and rate.
 */
package lansaren.ember.journal.compression;

import lansaren.anvil.util.Eta;
import lansaren.anvil.util.HumanReadable;

public class ProgressIndicator {
    private static final int UPDATE_INTERVAL = 1000;

    private final String progressPrefix;
    private final String completePrefix;
    private final Eta eta;

    /**
     * Long.MIN_VALUE makes the first onProgress call always print.
     */
    private long nextUpdate = Long.MIN_VALUE;

    public ProgressIndicator(String progressPrefix, String completePrefix) {
        this.progressPrefix = progressPrefix;
        this.completePrefix = completePrefix;
        this.eta = new Eta(System.currentTimeMillis());
    }

    public void onProgress(long done, long total) {
        long now = System.currentTimeMillis();

        if (now >= nextUpdate) {
            // E.g. a print at 10000 ms schedules the next for 11000 ms; calls in between are
            // skipped entirely, including the Eta update.
            nextUpdate = now + UPDATE_INTERVAL;
            eta.update(now, done, total);

            System.out.printf("\r\t%s: %s of %s. Duration: %s. Remaining: %s. Rate: %s/s",
                    progressPrefix,
                    HumanReadable.memory(done),
                    HumanReadable.memory(total),
                    HumanReadable.duration(eta.duration()),
                    HumanReadable.duration((long) eta.remainingTime()),
                    HumanReadable.memory((long) eta.lastRate())
            );
        }
    }

    /**
     * Prints unconditionally, reports the overall rate rather than the last one and ends the line
     * with a newline.
     */
    public void onComplete(long done, long total) {
        eta.update(System.currentTimeMillis(), done, total);

        System.out.printf("\r\t%s: %s of %s. Duration: %s. Rate: %s/s%n",
                completePrefix,
                HumanReadable.memory(done),
                HumanReadable.memory(total),
                HumanReadable.duration(eta.duration()),
                HumanReadable.memory((long) eta.rate())
        );
    }
}
