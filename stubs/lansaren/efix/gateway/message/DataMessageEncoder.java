// Stand-in for the efix FIX engine: encodes a data message as [connectionId:8][sessionId:8][data] for the gateway queues.
package lansaren.efix.gateway.message;

import lansaren.anvil.util.buffer.MutableBuffer;
import lansaren.anvil.util.codec.MonoEncoder;
import lansaren.efix.gateway.transport.processing.FixGatewayServer;

public final class DataMessageEncoder implements MonoEncoder<MutableDataMessage> {

    public static final DataMessageEncoder INSTANCE = new DataMessageEncoder();

    private DataMessageEncoder() {
    }

    @Override
    public int getMessageType() {
        return FixGatewayServer.DATA_MESSAGE_TYPE;
    }

    @Override
    public int encode(MutableDataMessage message, MutableBuffer buffer, int offset) {
        buffer.putLong(offset, message.getConnectionId());
        buffer.putLong(offset + 8, message.getSessionId());
        buffer.putBytes(offset + 16, message.getData(), 0, message.getData().capacity());
        return size(message);
    }

    @Override
    public int encode(MutableDataMessage message, MutableBuffer buffer, int offset, int version) {
        return encode(message, buffer, offset);
    }

    @Override
    public int size(MutableDataMessage message) {
        return 16 + message.getData().capacity();
    }
}
