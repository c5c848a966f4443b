// Stand-in for the anvil utility library: settings of a non-blocking TCP transport.
package lansaren.anvil.util.io.nioserver;

public final class TransportContext {

    private final String host;
    private final int socketReceiveBufferSize;
    private final int socketSendBufferSize;
    private final int receiverBufferSize;
    private final int inboundThrottleLimit;
    private final int soLinger;
    private final int selectorCount;
    private final boolean keepAlive;
    private final boolean tcpNoDelay;

    public TransportContext(final String host, final int socketReceiveBufferSize, final int socketSendBufferSize,
                            final int receiverBufferSize, final int inboundThrottleLimit, final int soLinger,
                            final int selectorCount, final boolean keepAlive, final boolean tcpNoDelay) {
        this.host = host;
        this.socketReceiveBufferSize = socketReceiveBufferSize;
        this.socketSendBufferSize = socketSendBufferSize;
        this.receiverBufferSize = receiverBufferSize;
        this.inboundThrottleLimit = inboundThrottleLimit;
        this.soLinger = soLinger;
        this.selectorCount = selectorCount;
        this.keepAlive = keepAlive;
        this.tcpNoDelay = tcpNoDelay;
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

    public int getInboundThrottleLimit() {
        return inboundThrottleLimit;
    }

    public int getSoLinger() {
        return soLinger;
    }

    public int getSelectorCount() {
        return selectorCount;
    }

    public boolean isKeepAlive() {
        return keepAlive;
    }

    public boolean isTcpNoDelay() {
        return tcpNoDelay;
    }
}
