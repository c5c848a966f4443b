/*
 * Checks that an ErrorThrottler passes ten checkLimit calls and refuses the eleventh, while a new
 * throttler on its own manager passes again.
 */
package lansaren.ember.util;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ErrorThrottlerTest {

    @Test
    void reportsTenErrorsPerPeriod() {
        ErrorThrottler throttler = new ErrorThrottler(new ErrorThrottlerManager());
        for (int i = 0; i < 10; i++) {
            assertTrue(throttler.checkLimit());
        }
        assertFalse(throttler.checkLimit());
        assertTrue(new ErrorThrottler(new ErrorThrottlerManager()).checkLimit());
    }
}
