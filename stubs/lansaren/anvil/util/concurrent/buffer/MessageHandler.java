// Stand-in for the anvil utility library: receives one message (type, payload) from a ring buffer or journal.
package lansaren.anvil.util.concurrent.buffer;

import lansaren.anvil.util.buffer.Buffer;

@FunctionalInterface
public interface MessageHandler {
    void onMessage(int messageType, Buffer buffer, int offset, int length);
}
