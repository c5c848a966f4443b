// Stand-in for the anvil utility library: settings of a non-blocking TCP transport.
package lansaren.anvil.util.io.nioserver;

public final class TransportContext {

    private final String host;
    private final int socketReceiveBufferSize;
    private final int socketSendBufferSize;
    private final int receiverBufferSize;

    public TransportContext(final String host, final int socketReceiveBufferSize, final int socketSendBufferSize,
                            final int receiverBufferSize, final int inboundThrottleLimit, final int soLinger,
                            final int selectorCount, final boolean keepAlive, final boolean tcpNoDelay) {
        this.host = host;
        this.socketReceiveBufferSize = socketReceiveBufferSize;
        this.socketSendBufferSize = socketSendBufferSize;
        this.receiverBufferSize = receiverBufferSize;
    }

    public String getHost() {
        return host;
    }

    public int getSocketReceiveBufferSize() {
        return socketReceiveBufferSize;
    }

    public int getSocketSendBufferSize() {
        return socketSendBufferSize;
    }

    public int getReceiverBufferSize() {
        return receiverBufferSize;
    }
}
