// Stand-in for the framework message library: journal sequence reset.
package lansaren.anvil.message;

public interface SequenceReset {
    long getSequence();
    boolean hasSequence();
}
