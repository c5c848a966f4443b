// Stand-in for the util library: outcome of a non-blocking cursor step.
package lansaren.util.concurrent;

public enum NextResult {
    OK, UNAVAILABLE, END_OF_CURSOR
}
