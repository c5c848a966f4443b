// Stand-in for the framework message library: mutable journal sequence filler.
package lansaren.anvil.message;

public class MutableSequenceFiller extends MutableMessage implements SequenceFiller {
    private long delta = Long.MIN_VALUE;

    public long getDelta() { return delta; }
    public void setDelta(long value) { delta = value; }
    public boolean hasDelta() { return delta != Long.MIN_VALUE; }
}
