// Stand-in for the efix FIX engine: collects sessions and creates the agent, a loopback TCP endpoint that writes one status line per session to each connection.
package lansaren.efix.agent;

import lansaren.anvil.util.concurrent.strategy.IdleStrategy;
import lansaren.anvil.util.concurrent.strategy.SleepingIdleStrategy;
import lansaren.efix.endpoint.session.Session;
import lansaren.efix.endpoint.state.SessionState;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadFactory;

public class AgentFactory implements AgentEndpointControl, AgentGatewayControl {

    private static final Log LOG = LogFactory.getLog(AgentFactory.class);

    private final String host;
    private final int port;
    private final List<String> names = new CopyOnWriteArrayList<>();
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private ThreadFactory threadFactory = Thread::new;
    private IdleStrategy idleStrategy = new SleepingIdleStrategy(10_000_000);

    public AgentFactory(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public void setThreadFactory(ThreadFactory threadFactory) {
        this.threadFactory = threadFactory;
    }

    public void setIdleStrategy(IdleStrategy idleStrategy) {
        this.idleStrategy = idleStrategy;
    }

    @Override
    public void addEndpoint(Session session) {
        names.add("connector");
        sessions.add(session);
    }

    @Override
    public void addGatewaySession(String gatewayName, Session session) {
        names.add("gateway " + gatewayName);
        sessions.add(session);
    }

    public Agent create() {
        return new SessionAgent();
    }

    /** The report: one line per session with its owner, CompIDs, status and next sequence numbers. */
    String report() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < sessions.size(); i++) {
            Session session = sessions.get(i);
            SessionState state = session.state();
            text.append(names.get(i)).append(' ').append(session).append(' ').append(state.status())
                .append(" out=").append(state.nextSenderSeqNum()).append(" in=").append(state.nextTargetSeqNum()).append('\n');
        }
        return text.toString();
    }

    private final class SessionAgent implements Agent, Runnable {

        private volatile boolean running;
        private ServerSocketChannel server;
        private Thread thread;

        @Override
        public void open() {
            try {
                server = ServerSocketChannel.open();
                server.setOption(StandardSocketOptions.SO_REUSEADDR, true);
                server.bind(new InetSocketAddress(host == null ? InetAddress.getLoopbackAddress() : InetAddress.getByName(host), port));
                server.configureBlocking(false);
            } catch (IOException e) {
                throw new IllegalStateException("FIX agent cannot listen on port " + port + ": " + e.getMessage(), e);
            }
            running = true;
            thread = threadFactory.newThread(this);
            thread.start();
            LOG.info("FIX agent listens on port %s with %s sessions").with(port).with(sessions.size());
        }

        @Override
        public void run() {
            while (running) {
                int work = 0;
                try (SocketChannel client = server.accept()) {
                    if (client != null) {
                        client.configureBlocking(true);
                        client.write(ByteBuffer.wrap(report().getBytes(StandardCharsets.US_ASCII)));
                        work = 1;
                    }
                } catch (IOException e) {
                    LOG.warn("FIX agent: %s").with(e);
                }
                idleStrategy.idle(work);
            }
        }

        @Override
        public void close() {
            if (!running)
                return;
            running = false;
            try {
                thread.join();
                server.close();
            } catch (InterruptedException | IOException e) {
                LOG.warn("FIX agent close: %s").with(e);
            }
        }
    }
}
