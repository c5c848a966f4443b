// Stand-in for the gflog logging library: what a full async queue does with a new entry.
package lansaren.gflog.service;

public enum OverflowStrategy {
    WAIT, DISCARD
}
