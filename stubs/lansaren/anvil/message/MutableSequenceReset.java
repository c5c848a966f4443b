// Stand-in for the framework message library: mutable journal sequence reset.
package lansaren.anvil.message;

public class MutableSequenceReset extends MutableMessage implements SequenceReset {
    private long sequence = Long.MIN_VALUE;

    public long getSequence() { return sequence; }
    public void setSequence(long value) { sequence = value; }
    public boolean hasSequence() { return sequence != Long.MIN_VALUE; }
}
