/*
 * Restart modes for a task; RestartStrategy.onPending gives each one its meaning.
 */
package lansaren.ember.util;

public enum RestartPolicy {
    ALWAYS,
    NEVER,
    ON_FAILURE
}
