// Stand-in for the framework message library: journal sequence filler.
package lansaren.anvil.message;

public interface SequenceFiller {
    long getDelta();
    boolean hasDelta();
}
