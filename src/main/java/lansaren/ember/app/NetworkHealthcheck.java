/*
 * Runs a TCP listener whose only job is to accept connections and close them at once, counting
 * accepts and errors, so that an outside check can tell the node is reachable. The listener runs
 * on a worker thread driven by WorkerRunner and starts only when the node reports LEADER status;
 * open does nothing. Closing the runner stops the worker, and the socket is closed both when the
 * worker closes and when it is deactivated.
 */
package lansaren.ember.app;

import lansaren.anvil.message.NodeStatus;
import lansaren.anvil.message.NodeStatusEvent;
import lansaren.anvil.service.NodeEventHandler;
import lansaren.anvil.util.CloseHelper;
import lansaren.anvil.util.Disposable;
import lansaren.anvil.util.LangUtil;
import lansaren.anvil.util.concurrent.AbstractWorker;
import lansaren.anvil.util.concurrent.WorkerRunner;
import lansaren.anvil.util.counter.Counter;
import lansaren.anvil.util.counter.CounterFactory;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ThreadFactory;

@SuppressWarnings("WeakerAccess")
public class NetworkHealthcheck implements NodeEventHandler, Disposable {

    private static final Log    LOG = LogFactory.getLog(NetworkHealthcheck.class);

    private final WorkerRunner  runner;


    public NetworkHealthcheck(String ip, int port, int backlog, ThreadFactory threadFactory,
                              CounterFactory counterFactory) {

        Acceptor acceptor = new Acceptor(ip, port, backlog, counterFactory);
        runner = new WorkerRunner(threadFactory, acceptor);
    }

    @Override
    public void open() {
    }

    @Override
    public void close() {
        runner.close();
    }

    /**
     * Any status other than LEADER is ignored.
     */
    public void onNodeStatusEvent(NodeStatusEvent event) {
        if (event.getNodeStatus() == NodeStatus.LEADER)
            runner.open();
    }


    private static class Acceptor extends AbstractWorker {

        private final ServerSocketChannel   acceptor;
        private final SocketAddress         address;
        private final int                   backlog;

        private final Counter               accepts;
        private final Counter               errors;


        /**
         * Opens the server channel but does not bind it; the port is taken only in onOpen, once
         * the worker starts. An IOException is rethrown unchecked.
         */
        public Acceptor(String ip, int port, int backlog, CounterFactory counterFactory) {
            try {
                this.acceptor = ServerSocketChannel.open();
                this.address = new InetSocketAddress(ip, port);
                this.backlog = backlog;

                this.accepts = counterFactory.newCounter("NetworkHealthcheck.accepts");
                this.errors = counterFactory.newCounter("NetworkHealthcheck.errors");

            } catch (IOException e) {
                throw LangUtil.rethrowUnchecked(e);
            }
        }

        @Override
        public void                     onOpen() {
            // A failed bind, for example on a port already in use, is logged and clears active
            // instead of throwing.
            try {
                acceptor.bind(address, backlog);

                LOG.info("Network Healthcheck is running on: %s.").with(address);

            } catch (Throwable t) {
                active = false;
                LOG.warn("Network Healthcheck has failed to run on: %s. Error: %s").with(address).with(t);
            }
        }

        @Override
        public void                     onClose() {
            CloseHelper.close(acceptor);
        }

        @Override
        public int                      doWork() {
            try {
                // Blocks in accept. try-with-resources closes the accepted channel at once, so a
                // probe learns only that the connection was made.
                try (SocketChannel channel = acceptor.accept()) {
                    accepts.incrementOrdered();
                }

            } catch (AsynchronousCloseException ignored) {
            } catch (Throwable t) {
                // An AsynchronousCloseException, thrown when another thread closes the channel
                // during accept as deactivate does, is not counted. Other errors are counted, and
                // a warning is logged only when incrementOrdered returns 0.
                if (errors.incrementOrdered() == 0L)
                    LOG.warn("Network Healthcheck error: %s").with(t);
            }

            return 0;
        }

        @Override
        public void                     deactivate() {
            // Closing the channel after deactivating is what releases a worker blocked in accept.
            super.deactivate();
            CloseHelper.close(acceptor);
        }
    }
}
