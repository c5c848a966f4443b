// Stand-in for the anvil utility library: read-only buffer, an Agrona DirectBuffer.
package lansaren.anvil.util.buffer;

public interface Buffer extends org.agrona.DirectBuffer {
}
