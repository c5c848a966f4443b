// Stand-in for the anvil utility library: encodes one message class into a buffer.
package lansaren.anvil.util.codec;

import lansaren.anvil.util.buffer.MutableBuffer;

public interface MonoEncoder<T> {

    int getMessageType();

    /** @return the encoded length */
    int encode(T message, MutableBuffer buffer, int offset);

    /** @return the encoded length in the layout of the given version */
    int encode(T message, MutableBuffer buffer, int offset, int version);

    /** @return the length that encode will write */
    int size(T message);
}
