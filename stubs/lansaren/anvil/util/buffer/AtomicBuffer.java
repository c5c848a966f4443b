// Stand-in for the anvil utility library: buffer with ordered/volatile access, an Agrona AtomicBuffer.
package lansaren.anvil.util.buffer;

public interface AtomicBuffer extends MutableBuffer, org.agrona.concurrent.AtomicBuffer {
}
