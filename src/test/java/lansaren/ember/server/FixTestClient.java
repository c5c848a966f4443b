/*
 * A FIX 4.4 initiator session driven by one background thread. Test threads queue outgoing
 * messages as text in the outbox. Once the session is application connected, the thread turns each
 * entry into a FIX message in processTimers. Inbound application messages are flattened back to
 * text into a blocking queue. The constructor waits for the port, opens the session and starts the
 * thread; close stops the loop and joins, and the thread calls onClose last.
 */
package lansaren.ember.server;

import lansaren.efix.FixVersion;
import lansaren.efix.SessionId;
import lansaren.efix.SessionType;
import lansaren.efix.endpoint.session.Session;
import lansaren.efix.endpoint.session.SessionContext;
import lansaren.efix.endpoint.state.SessionStatus;
import lansaren.efix.message.Header;
import lansaren.efix.message.Message;
import lansaren.efix.message.builder.MessageBuilder;
import lansaren.efix.message.field.MsgType;

import java.io.IOException;
import java.net.Socket;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

/** A FIX initiator on its own thread: orders are given as "tag=value|..." text, received messages come back as text. */
public class FixTestClient extends Session implements AutoCloseable {

    private final String password;
    /**
     * Written by test threads and drained by the client thread. A bare "5" marks a logout request;
     * any other entry is "msgType|tag=value|...".
     */
    private final Queue<String> outbox = new ConcurrentLinkedQueue<>();
    /**
     * Holds flattened application messages; next waits up to 5 seconds on it.
     */
    private final BlockingQueue<String> inbox = new LinkedBlockingQueue<>();
    private volatile boolean running = true;
    private volatile String disconnectReason;
    private final Thread thread = new Thread(this::run, "fix-test-client");

    public FixTestClient(int port, String compId, String password) {
        // Sequence numbers are reset on logon, so each new client starts fresh against the
        // gateway.
        super(new SessionContext("localhost", port, SessionType.INITIATOR, FixVersion.FIX44, new SessionId(compId, "LANSAREN"))
            .resetSeqNumsOnLogon(true));
        this.password = password;
        // Waiting until the port accepts connections comes before onOpen, so the session is opened
        // only after the gateway is listening.
        awaitListening(port);
        onOpen();
        thread.start();
    }

    /** A gateway listens once its transport thread runs, shortly after open returns. */
    private static void awaitListening(int port) {
        // Up to 100 probes 50 ms apart, about 5 seconds in all. If none connects, the method
        // simply returns and the session opens anyway.
        for (int i = 0; i < 100; i++) {
            try (Socket probe = new Socket("localhost", port)) {
                return;
            } catch (IOException e) {
                LockSupport.parkNanos(50_000_000);
            }
        }
    }

    /** Sends a NewOrderSingle ("D"), cancel ("F") or replace ("G") with the given body fields. */
    public void send(String msgType, String fields) {
        // The message type goes first so processTimers can read it as fields[0]. For example,
        // send("F", "11=C1|41=A1") queues "F|11=C1|41=A1".
        outbox.add(msgType + '|' + fields);
    }

    /** The next application message as "35=..|tag=value|..", or null after 5 seconds. */
    public String next() throws InterruptedException {
        return inbox.poll(5, TimeUnit.SECONDS);
    }

    /** Waits until the session disconnects and returns why. */
    public String awaitDisconnect() throws InterruptedException {
        // Polls every 10 ms for up to 500 tries, about 5 seconds, and returns null if no
        // disconnect was recorded.
        for (int i = 0; i < 500 && disconnectReason == null; i++)
            Thread.sleep(10);
        return disconnectReason;
    }

    @Override
    public void disconnect(String reason) {
        // The reason is kept only while the session is not yet disconnected, so a later disconnect
        // call does not overwrite the first reason.
        if (state.status() != SessionStatus.DISCONNECTED)
            disconnectReason = reason;
        super.disconnect(reason);
    }

    public boolean await(SessionStatus status) throws InterruptedException {
        // Same 5-second polling as awaitDisconnect; the result tells whether the status was
        // reached in time.
        for (int i = 0; i < 500 && state.status() != status; i++)
            Thread.sleep(10);
        return state.status() == status;
    }

    public void requestLogout() {
        // A bare "5" cannot be mistaken for a send entry, because send always adds a '|'.
        outbox.add("5");
    }

    @Override
    protected void makeLogon(boolean resetSeqNum, MessageBuilder builder) {
        super.makeLogon(resetSeqNum, builder);
        // Tag 554 is the FIX Password field, added only when a password was given.
        if (password != null)
            builder.addString(554, password);
    }

    @Override
    protected void onAppMessage(Header header, Message message) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < message.size(); i++)
            if ("|8|9|10|34|49|52|56|".indexOf("|" + message.tagAt(i) + "|") < 0)
                text.append(message.tagAt(i)).append('=').append(message.stringAt(i)).append('|');
        inbox.add(text.toString());
    }

    @Override
    protected int processTimers(long now) {
        // At most one queued entry is sent per call, and only while application connected; entries
        // queued earlier wait until logon completes.
        String next = state.status() == SessionStatus.APPLICATION_CONNECTED ? outbox.poll() : null;
        if ("5".equals(next)) {
            logout("done");
        } else if (next != null) {
            // Piece 0 is the message type. Each later piece is split at its first '=' into a
            // numeric tag and a value; for example, "D|11=A1|38=100" adds 11=A1 and 38=100.
            String[] fields = next.split("\\|");
            builder.wrap(messageBuffer);
            for (int i = 1; i < fields.length; i++) {
                int eq = fields[i].indexOf('=');
                builder.addString(Integer.parseInt(fields[i].substring(0, eq)), fields[i].substring(eq + 1));
            }
            // D maps to the library's ORDER_SINGLE type; any other type goes through Type, which
            // exposes the string's characters as bytes.
            sendMessage(fields[0].equals("D") ? MsgType.ORDER_SINGLE : new Type(fields[0]), messageBuffer, 0, builder.size());
        }
        // The session's own timers still run on every call, whether or not something was sent.
        return super.processTimers(now);
    }

    private void run() {
        while (running) {
            // Yields when a pass did no work, instead of spinning at full speed.
            if (doWork() == 0)
                Thread.yield();
        }
        // onClose runs on this same thread once the loop ends, so all session work, teardown
        // included, stays on one thread.
        onClose();
    }

    @Override
    public void close() throws InterruptedException {
        // Clearing the flag lets run leave its loop; join then waits until onClose has finished.
        running = false;
        thread.join();
    }

    /**
     * Each char is cast to one byte, which suits ASCII message types such as "F" or "AB".
     */
    private static final class Type implements lansaren.anvil.util.ByteSequence {
        private final String value;

        Type(String value) {
            this.value = value;
        }

        @Override
        public int length() {
            return value.length();
        }

        @Override
        public byte byteAt(int index) {
            return (byte) value.charAt(index);
        }
    }
}
