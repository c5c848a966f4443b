// Stand-in for the order service's message bus: the server side over TCP; frames are [length:int][type:int][binary message].
package lansaren.ember.service.bus.ebit;

import lansaren.anvil.service.proxy.ServiceProxy;
import lansaren.anvil.util.buffer.UnsafeBuffer;
import lansaren.ember.bus.client.api.MessageFrames;
import lansaren.ember.service.bus.MessageBusService;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadFactory;

public class EbitMessageBusService implements MessageBusService {

    private static final Log LOG = LogFactory.getLog(EbitMessageBusService.class);

    private final String host;
    private final int port;
    private final ServiceProxy serviceProxy;
    private final ThreadFactory threadFactory;
    private final CopyOnWriteArrayList<Client> clients = new CopyOnWriteArrayList<>();
    private final MessageFrames frames = new MessageFrames();
    private byte[] bytes = new byte[1024];
    private ServerSocket server;

    public EbitMessageBusService(String host, int port, ServiceProxy serviceProxy, ThreadFactory threadFactory) {
        this.host = host;
        this.port = port;
        this.serviceProxy = serviceProxy;
        this.threadFactory = threadFactory;
    }

    @Override
    public synchronized void open() {
        if (server != null)
            return;
        try {
            server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(host, port));
        } catch (IOException e) {
            throw new IllegalStateException("Can't listen on " + host + ":" + port + ": " + e.getMessage(), e);
        }
        final ServerSocket listener = server;
        threadFactory.newThread(() -> accept(listener)).start();
        LOG.info("Message bus listens on %s:%s").with(host).with(port);
    }

    private void accept(ServerSocket listener) {
        while (!listener.isClosed()) {
            try {
                final Client client = new Client(listener.accept());
                clients.add(client);
                final Thread reader = new Thread(client::read, "message-bus-client");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                if (!listener.isClosed())
                    LOG.warn("Message bus accept failed: %s").with(e);
            }
        }
    }

    /** Sends the message to every connected client. */
    @Override
    public synchronized void send(Object message) {
        if (clients.isEmpty())
            return;
        final int length = frames.encode(message);
        if (bytes.length < length)
            bytes = new byte[length * 2];
        frames.buffer().getBytes(0, bytes, 0, length);
        for (Client client : clients)
            client.write(bytes, length);
    }

    @Override
    public synchronized void close() {
        try {
            if (server != null)
                server.close();
        } catch (IOException ignore) {
            // closing anyway
        }
        clients.forEach(Client::close);
    }

    private final class Client {
        private final Socket socket;
        private final DataOutputStream out;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            socket.setTcpNoDelay(true);
            this.out = new DataOutputStream(socket.getOutputStream());
        }

        void read() {
            final UnsafeBuffer view = new UnsafeBuffer();
            try {
                final DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    final byte[] frame = new byte[in.readInt()];
                    in.readFully(frame);
                    view.wrap(frame);
                    while (!serviceProxy.offer(view.getInt(0), view, MessageFrames.TYPE_LENGTH, frame.length - MessageFrames.TYPE_LENGTH))
                        Thread.yield();
                }
            } catch (IOException e) {
                close();
            }
        }

        void write(byte[] frame, int length) {
            try {
                out.writeInt(length);
                out.write(frame, 0, length);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            clients.remove(this);
            try {
                socket.close();
            } catch (IOException ignore) {
                // already closed
            }
        }
    }
}
