// Stand-in for the message bus client library: the bus over TCP; each frame is [length:int][type:int][binary message].
package lansaren.ember.bus.client.ebit;

import lansaren.anvil.util.buffer.UnsafeBuffer;
import lansaren.ember.bus.client.api.Duplex;
import lansaren.ember.bus.client.api.MessageBus;
import lansaren.ember.bus.client.api.MessageFrames;
import lansaren.ember.bus.client.api.MultiplexedSubscriber;
import lansaren.ember.bus.client.api.Publication;
import lansaren.ember.bus.client.api.PublicationException;
import lansaren.ember.bus.client.api.Subscription;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class EbitMessageBus implements MessageBus {

    private final String host;
    private final int port;
    private final List<Connection> connections = new ArrayList<>();
    private boolean closed;

    public EbitMessageBus(String host, int port) {
        this.host = host;
        this.port = port;
    }

    @Override
    public Publication addPublication() {
        return connect(false);
    }

    /** Sends block on the socket, so the timeout is not needed here. */
    @Override
    public Publication addPublication(long timeoutMs) {
        return connect(false);
    }

    @Override
    public Subscription addSubscription() {
        return connect(true);
    }

    @Override
    public Duplex addDuplex() {
        return connect(true);
    }

    private synchronized Connection connect(boolean subscribe) {
        if (closed)
            throw new IllegalStateException("Message bus is closed");
        try {
            final Connection connection = new Connection(host, port, subscribe);
            connections.add(connection);
            return connection;
        } catch (IOException e) {
            throw new IllegalStateException("Can't connect to Ember message bus at " + host + ":" + port + " (make sure ember is running): " + e.getMessage(), e);
        }
    }

    @Override
    public synchronized void close() {
        if (!closed) {
            closed = true;
            connections.forEach(Connection::close);
        }
    }

    private static final class Connection implements Duplex {
        private final Socket socket;
        private final DataOutputStream out;
        private final MessageFrames frames = new MessageFrames();
        private final ConcurrentLinkedQueue<byte[]> inbound = new ConcurrentLinkedQueue<>();
        private final UnsafeBuffer view = new UnsafeBuffer();
        private byte[] bytes = new byte[1024];

        Connection(String host, int port, boolean subscribe) throws IOException {
            socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), 5000);
            socket.setTcpNoDelay(true);
            out = new DataOutputStream(socket.getOutputStream());
            if (subscribe) {
                final DataInputStream in = new DataInputStream(socket.getInputStream());
                final Thread reader = new Thread(() -> read(in), "ebit-bus-reader");
                reader.setDaemon(true);
                reader.start();
            }
        }

        private void read(DataInputStream in) {
            try {
                while (true) {
                    final byte[] frame = new byte[in.readInt()];
                    in.readFully(frame);
                    inbound.add(frame);
                }
            } catch (IOException ignore) {
                // closed by either side
            }
        }

        @Override
        public synchronized void send(Object message) {
            final int length = frames.encode(message);
            if (bytes.length < length)
                bytes = new byte[length * 2];
            frames.buffer().getBytes(0, bytes, 0, length);
            try {
                out.writeInt(length);
                out.write(bytes, 0, length);
                out.flush();
            } catch (IOException e) {
                throw new PublicationException("Can't send to message bus: " + e.getMessage(), e);
            }
        }

        @Override
        public int poll(MultiplexedSubscriber subscriber, int limit) {
            int count = 0;
            byte[] frame;
            while (count < limit && (frame = inbound.poll()) != null) {
                view.wrap(frame);
                subscriber.dispatch(frames.decode(view, 0));
                count++;
            }
            return count;
        }

        @Override
        public void close() {
            try {
                socket.close();
            } catch (IOException ignore) {
                // already closed
            }
        }
    }
}
