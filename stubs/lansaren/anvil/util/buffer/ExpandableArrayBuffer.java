// Stand-in for the anvil utility library: growing on-heap buffer over Agrona's ExpandableArrayBuffer.
package lansaren.anvil.util.buffer;

public class ExpandableArrayBuffer extends org.agrona.ExpandableArrayBuffer implements MutableBuffer {

    public ExpandableArrayBuffer(final int initialCapacity) {
        super(initialCapacity);
    }
}
