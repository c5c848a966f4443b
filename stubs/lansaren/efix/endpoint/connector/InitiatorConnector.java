// Stand-in for the efix FIX engine: connects to one address, at most once per connect interval.
package lansaren.efix.endpoint.connector;

import lansaren.anvil.util.clock.EpochClock;
import lansaren.efix.endpoint.connector.channel.SocketOptions;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

public final class InitiatorConnector implements Connector {

    private static final int CONNECT_TIMEOUT_MS = 2000;

    private final InetSocketAddress address;
    private final SocketOptions options;
    private final EpochClock clock;
    private final long connectInterval;
    private long nextAttempt = Long.MIN_VALUE;

    public InitiatorConnector(InetSocketAddress address, SocketOptions options, EpochClock clock, long connectInterval) {
        this.address = address;
        this.options = options;
        this.clock = clock;
        this.connectInterval = connectInterval;
    }

    @Override
    public SocketChannel connect() throws IOException {
        long now = clock.time();
        if (now < nextAttempt)
            return null;

        nextAttempt = now + connectInterval;
        SocketChannel channel = SocketChannel.open();
        try {
            options.apply(channel);
            channel.socket().connect(new InetSocketAddress(address.getHostString(), address.getPort()), CONNECT_TIMEOUT_MS);
            channel.configureBlocking(false);
            return channel;
        } catch (IOException e) {
            channel.close();
            throw new IOException("Cannot connect to " + address + ": " + e.getMessage(), e);
        }
    }
}
