// Stand-in for the anvil utility library: a sequence of bytes such as a FIX message type.
package lansaren.anvil.util;

public interface ByteSequence {

    int length();

    byte byteAt(int index);
}
