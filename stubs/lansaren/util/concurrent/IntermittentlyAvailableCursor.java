// Stand-in for the util library: a cursor that can be advanced without blocking.
package lansaren.util.concurrent;

public interface IntermittentlyAvailableCursor {
    NextResult nextIfAvailable();
}
