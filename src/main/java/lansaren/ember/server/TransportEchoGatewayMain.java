/*
 * Runs a bare FIX transport echo server with no Ember engine. A FixGatewayServer worker and a
 * FixSessionProcessor worker are linked by two ring buffers: the processor takes each inbound data
 * record from one buffer and writes it back as an outbound data message on the other, and the
 * server is given both buffers. Options parsed with Apache Commons CLI set the client count, host,
 * base port, CPU affinity and queue and socket sizes. startServer builds the client list, opens
 * both workers and sleeps until interrupted, while a shutdown hook closes the workers on JVM exit.
 */
package lansaren.ember.server;

import lansaren.anvil.util.Disposable;
import lansaren.anvil.util.buffer.AtomicBuffer;
import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.buffer.MutableBuffer;
import lansaren.anvil.util.buffer.UnsafeBuffer;
import lansaren.anvil.util.clock.SystemEpochClock;
import lansaren.anvil.util.codec.MonoEncoder;
import lansaren.anvil.util.concurrent.AbstractWorker;
import lansaren.anvil.util.concurrent.WorkerRunner;
import lansaren.anvil.util.concurrent.buffer.MessageHandler;
import lansaren.anvil.util.concurrent.buffer.SPSCRingBuffer;
import lansaren.anvil.util.concurrent.strategy.NoOpIdleStrategy;
import lansaren.anvil.util.io.nioserver.TransportContext;
import lansaren.efix.gateway.message.DataMessageEncoder;
import lansaren.efix.gateway.message.MutableDataMessage;
import lansaren.efix.gateway.monitor.noop.NoOpGatewayControl;
import lansaren.efix.gateway.transport.processing.FixGatewayServer;
import lansaren.ember.server.affinity.SimpleDedicatedCoreThreadFactory;
import lansaren.ember.service.gateway.clientdb.api.GatewayClientInfo;
import lansaren.ember.service.gateway.clientdb.test.TestGatewayClientDatabaseFactory;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ThreadFactory;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class TransportEchoGatewayMain {


    /**
     * Passed as the client comp ID for every generated test client.
     */
    private static final String ECHO_CLIENT_COMP_ID = "TCLIENT";


    public static void main(String[] args) {

        Options options = createOptions();

        CommandLineParser parser = new DefaultParser();
        try {
            CommandLine cmd = parser.parse(options, args);

            // Defaults are one client, a null host, base port 9001 and affinity "-". A non-numeric
            // value makes Integer.valueOf throw NumberFormatException, which reaches the generic
            // catch below, not the help path.
            int numberOfClients = Integer.valueOf(cmd.getOptionValue("count", "1"));
            String host = cmd.getOptionValue("host", null);
            int basePort = Integer.valueOf(cmd.getOptionValue("basePort", "9001"));

            String affinitySettings = cmd.getOptionValue("affinity", "-");

            startServer(numberOfClients, host, basePort, affinitySettings, cmd);
        } catch (ParseException ex) {
            System.out.println("Error occurred: " + ex.getMessage());
            printHelp(options);
        } catch (Exception ex) {
            System.out.println("Error occurred: " + ex.getMessage());
            ex.printStackTrace(System.out);
        }
    }

    private static void printHelp(Options options) {
        HelpFormatter formatter = new HelpFormatter();

        // Help text is wrapped at 100 columns, and true asks the formatter to generate the usage
        // line from the options.
        formatter.printHelp(100, TransportEchoGatewayMain.class.getSimpleName(), null, options, null, true);
    }

    private static void startServer(int numberOfClients, String host, int basePort, String affinitySettings, CommandLine cmd) throws IOException {


        System.out.println("Client count: " + numberOfClients);
        System.out.println("Host: " + host);
        System.out.println("Base port: " + basePort);
        System.out.println("Affinity: " + affinitySettings);

        final ThreadFactory threadFactory;
        // With "-", threads come from plain Thread::new; otherwise the affinity string configures
        // SimpleDedicatedCoreThreadFactory, which both worker runners share.
        if (affinitySettings == null || affinitySettings.equals("-")) {
            threadFactory = Thread::new;
        } else {
            threadFactory = SimpleDedicatedCoreThreadFactory.create(affinitySettings);
        }

        List<GatewayClientInfo> gatewayClients = TestGatewayClientDatabaseFactory.createClientSet("EG", null, basePort, ECHO_CLIENT_COMP_ID, numberOfClients);


        // Leaving this block closes the workers, and the shutdown hook registered below also calls
        // close on JVM exit.
        try (Disposable gateway = createEchoServer(host, gatewayClients, threadFactory, cmd)) {
            gateway.open();

            registerShutdownHook(gateway::close);

            // Blocks the main thread indefinitely while the workers run on threads from the
            // factory; only an interrupt ends this sleep.
            Thread.sleep(Long.MAX_VALUE);
        } catch (InterruptedException e) {
            System.out.println("Interrupted");
        }
    }

    /**
     * Each option takes one argument that callers read as a string and parse with Integer.valueOf,
     * so the declared types are not used for conversion. The queue and buffer options have empty
     * descriptions, and their defaults are set in createEchoServer.
     */
    private static Options createOptions() {

        Options options = new Options();
        options.addOption(
                Option.builder("count")
                        .desc("Number of clients that will be connecting to FIX Gateway")
                        .type(Number.class)
                        .hasArg()
                        .build()
        );

        options.addOption(
                Option.builder("host")
                        .desc("FIX Gateway host")
                        .type(String.class)
                        .hasArg()
                        .build()
        );

        options.addOption(
                Option.builder("basePort")
                        .desc("Base port (client N will attempt to connect to basePort+N)")
                        .type(Number.class)
                        .hasArg()
                        .build()
        );

        options.addOption(
                Option.builder("affinity")
                        .desc("Comma separated list of CPU ids to be used")
                        .type(String.class)
                        .hasArg()
                        .build()
        );

        options.addOption(
                Option.builder("basePort")
                        .desc("Base port (client N will attempt to connect to basePort+N)")
                        .type(Number.class)
                        .hasArg()
                        .build()
        );

        options.addOption(
                Option.builder("receiveQueueSize").desc("").type(Number.class).hasArg().build()
        );

        options.addOption(
                Option.builder("sendQueueSize").desc("").type(Number.class).hasArg().build()
        );

        options.addOption(
                Option.builder("socketReceiveBufferSize").desc("").type(Number.class).hasArg().build()
        );

        options.addOption(
                Option.builder("socketSendBufferSize").desc("").type(Number.class).hasArg().build()
        );
        options.addOption(
                Option.builder("receiverBufferSize").desc("").type(Number.class).hasArg().build()
        );
        options.addOption(
                Option.builder("inboundThrottleLimit").desc("").type(Number.class).hasArg().build()
        );

        return options;
    }

    private static void registerShutdownHook(Runnable runnable) {
        // The action runs on a separately named thread when the JVM starts shutting down, for
        // example on normal exit or SIGTERM.
        Runtime.getRuntime().addShutdownHook(new Thread(runnable, "shutdown-hook-thread"));
    }


    /**
     * Reads the size options, builds the two queues and the transport, registers one session per
     * client, and returns a Disposable that starts and stops the two worker runners.
     */
    protected static Disposable createEchoServer(String host, List<GatewayClientInfo> gatewayClients, ThreadFactory threadFactory,
                                                 CommandLine cmd) throws IOException {


        // Defaults are 4194304 (4 * 1024 * 1024) for both queues and both socket buffers, and
        // 262144 (256 * 1024) for the receiver buffer and the inbound throttle limit.
        int receiveQueueSize = Integer.valueOf(cmd.getOptionValue("receiveQueueSize", "4194304"));
        int sendQueueSize = Integer.valueOf(cmd.getOptionValue("sendQueueSize", "4194304"));
        int socketReceiveBufferSize = Integer.valueOf(cmd.getOptionValue("socketReceiveBufferSize", "4194304"));
        int socketSendBufferSize = Integer.valueOf(cmd.getOptionValue("socketSendBufferSize", "4194304"));
        int receiverBufferSize = Integer.valueOf(cmd.getOptionValue("receiverBufferSize", "262144"));
        int inboundThrottleLimit = Integer.valueOf(cmd.getOptionValue("inboundThrottleLimit", "262144"));

        System.out.println("receiveQueueSize: " + receiveQueueSize);
        System.out.println("sendQueueSize: " +  sendQueueSize);
        System.out.println("socketReceiveBufferSize: " + socketReceiveBufferSize);
        System.out.println("socketSendBufferSize: " + socketSendBufferSize);
        System.out.println("receiverBufferSize: " + receiverBufferSize);
        System.out.println("inboundThrottleLimit: " + inboundThrottleLimit);

        // The session processor reads inQueue and writes outQueue, and each runs on its own worker
        // thread, in line with the single-producer single-consumer buffer type.
        SPSCRingBuffer inQueue = new SPSCRingBuffer(receiveQueueSize);
        SPSCRingBuffer outQueue = new SPSCRingBuffer(sendQueueSize);

        // Takes the host and the four sizes from the options; the remaining transport arguments
        // are fixed.
        TransportContext transportContext = new TransportContext(
                host,
                socketReceiveBufferSize,
                socketSendBufferSize,
                receiverBufferSize,
                inboundThrottleLimit,
                0,
                1,
                false,
                true
        );

        FixGatewayServer fixGatewayServer = new FixGatewayServer(transportContext, "Stub-Transport-Echo-Gateway", inQueue, outQueue, NoOpGatewayControl.INSTANCE, SystemEpochClock.INSTANCE, true);
        // Each client's id, sender comp ID, port and remote address are registered as a session on
        // the server.
        for (GatewayClientInfo client : gatewayClients) {
            fixGatewayServer.registerSession(client.getId(), client.getSenderCompId(), client.getPort(), null, client.getRemoteAddress());
        }

        // Each runner drives its worker with the no-op idle strategy on a thread from the shared
        // factory.
        WorkerRunner transportRunner = new WorkerRunner(threadFactory, fixGatewayServer, NoOpIdleStrategy.INSTANCE);
        WorkerRunner appRunner = new WorkerRunner(threadFactory, new FixSessionWorker(inQueue, outQueue), NoOpIdleStrategy.INSTANCE);


        return new Disposable() {
            @Override
            public void open() {
                // The app runner comes first in both open and close.
                appRunner.open();
                transportRunner.open();
            }

            @Override
            public void close() {
                appRunner.close();
                transportRunner.close();
            }
        };
    }


    /**
     * Adapts FixSessionProcessor to the worker loop: each doWork call reads pending records once
     * and returns whatever the queue's read returns.
     */
    static class FixSessionWorker extends AbstractWorker {
        private final FixSessionProcessor processor;

        public FixSessionWorker(SPSCRingBuffer inQueue, SPSCRingBuffer outQueue) {
            processor = new FixSessionProcessor(inQueue, outQueue);
        }

        @Override
        public int doWork() {
            return processor.processMessages();
        }
    }


    /**
     * Holds the echo logic. The single dataMessage and dataBuffer are reused for every reply, so
     * one processor must be driven by only one thread.
     */
    public static class FixSessionProcessor {
        private final SPSCRingBuffer receiverQueue;
        private final SPSCRingBuffer senderQueue;
        /**
         * Method reference stored once in a field, so processMessages passes the same handler on
         * every call.
         */
        private final MessageHandler onMessage = this::onMessage;
        private final MutableBuffer dataBuffer = new UnsafeBuffer();
        private final MutableDataMessage dataMessage = new MutableDataMessage();

        public FixSessionProcessor(SPSCRingBuffer receiverQueue, SPSCRingBuffer senderQueue) {
            this.receiverQueue = receiverQueue;
            this.senderQueue = senderQueue;
            // dataMessage keeps pointing at dataBuffer, so sendDataMessage only has to rewrap the
            // buffer for each reply.
            dataMessage.setData(dataBuffer);
        }

        private void onMessage(int messageType, Buffer buffer, int offset, int length) {

            // 3 is the inbound data message type
            if (messageType == 3) {
                // Layout of an inbound data record: an 8-byte connection id, an 8-byte session id,
                // then the payload up to the end of the record. For example, offset 100 and length
                // 50 give dataOffset 116 and dataLength 34. Other message types are ignored.
                long connectionId = buffer.getLong(offset);
                long sessionId = buffer.getLong(offset + Long.BYTES);
                int dataOffset = offset + Long.BYTES + Long.BYTES;
                int dataLength = (offset + length) - dataOffset;
                // sendDataMessage takes the session id first, the reverse of the order on the
                // wire.
                sendDataMessage(sessionId, connectionId, buffer, dataOffset, dataLength);
            }
        }

        private void sendDataMessage(long sessionId, long connectionId, Buffer message, int offset, int length) {
            dataMessage.setSessionId(sessionId);
            dataMessage.setConnectionId(connectionId);
            // The payload is wrapped and then encoded into the outbound queue within this same
            // callback.
            dataBuffer.wrap(message, offset, length);

            sendMessage(dataMessage, DataMessageEncoder.INSTANCE);
        }

        private <M> void sendMessage(M message, MonoEncoder<M> encoder) {
            int messageType = encoder.getMessageType();
            int messageLength = encoder.size(message);

            int recordOffset;
            // claim returns a negative offset while the outbound queue lacks room for the record,
            // and the loop yields and retries. A full outbound queue therefore stalls this worker,
            // and with it all inbound reading.
            while ((recordOffset = senderQueue.claim(messageType, messageLength)) < 0) {
                Thread.yield();
            }

            AtomicBuffer buffer = senderQueue.buffer();
            // message body follows the 8-byte record header
            encoder.encode(message, buffer, recordOffset + SPSCRingBuffer.HEADER_LENGTH);
            // Commit comes only after encoding, so the record is published after it is fully
            // written.
            senderQueue.commit(recordOffset);
        }

        public int processMessages() {
            // Calls onMessage for each pending record in receiverQueue and hands read's result
            // back to doWork.
            return this.receiverQueue.read(this.onMessage);
        }
    }

}
