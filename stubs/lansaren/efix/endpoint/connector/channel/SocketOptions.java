// Stand-in for the efix FIX engine: TCP options applied to each session socket.
package lansaren.efix.endpoint.connector.channel;

import java.io.IOException;
import java.net.StandardSocketOptions;
import java.nio.channels.SocketChannel;

public final class SocketOptions {

    private final int sendBufferSize;
    private final int receiveBufferSize;

    public SocketOptions(int sendBufferSize, int receiveBufferSize) {
        this.sendBufferSize = sendBufferSize;
        this.receiveBufferSize = receiveBufferSize;
    }

    public void apply(SocketChannel channel) throws IOException {
        channel.setOption(StandardSocketOptions.TCP_NODELAY, true);
        channel.setOption(StandardSocketOptions.SO_SNDBUF, sendBufferSize);
        channel.setOption(StandardSocketOptions.SO_RCVBUF, receiveBufferSize);
    }
}
