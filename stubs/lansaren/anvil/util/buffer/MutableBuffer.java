// Stand-in for the anvil utility library: writable buffer, an Agrona MutableDirectBuffer.
package lansaren.anvil.util.buffer;

public interface MutableBuffer extends Buffer, org.agrona.MutableDirectBuffer {
}
