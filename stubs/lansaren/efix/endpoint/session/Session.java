// Stand-in for the efix FIX engine: a FIX session over TCP (initiator or acceptor) with logon, heartbeats, sequence numbers, logout and reconnect; driven as a Worker.
package lansaren.efix.endpoint.session;

import lansaren.anvil.util.ByteSequence;
import lansaren.anvil.util.TimeoutException;
import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.buffer.MutableBuffer;
import lansaren.anvil.util.buffer.UnsafeBuffer;
import lansaren.anvil.util.clock.EpochClock;
import lansaren.anvil.util.concurrent.AbstractWorker;
import lansaren.efix.SessionId;
import lansaren.efix.SessionType;
import lansaren.efix.endpoint.log.MessageLog;
import lansaren.efix.endpoint.state.SessionState;
import lansaren.efix.endpoint.state.SessionStatus;
import lansaren.efix.message.Header;
import lansaren.efix.message.Message;
import lansaren.efix.message.builder.MessageBuilder;
import lansaren.efix.message.field.MsgType;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;

import org.agrona.DirectBuffer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

public class Session extends AbstractWorker {

    protected static final Log LOG = LogFactory.getLog(Session.class);

    protected final SessionContext context;
    protected final SessionId sessionId;
    protected final SessionState state = new SessionState();
    protected final EpochClock clock;
    protected final MutableBuffer messageBuffer;
    protected final MessageBuilder builder = new MessageBuilder();

    private final boolean acceptor;
    private final MessageLog log;
    private final MessageBuilder adminBuilder = new MessageBuilder();
    private final MessageBuilder frameBuilder = new MessageBuilder();
    private final UnsafeBuffer frameBuffer;
    private final ByteBuffer inBytes;
    private final UnsafeBuffer inBuffer;
    private final ByteBuffer outBytes;
    private final UnsafeBuffer outBuffer;
    private final Message message = new Message();
    private final Header header = new Header();

    private ServerSocketChannel server;
    private SocketChannel channel;
    private String ownCompId;
    private int inLength;
    private long heartbeatMs;
    private long lastSentTime;
    private long lastReceivedTime;
    private long deadline;
    private boolean testRequestSent;

    public Session(SessionContext context) {
        this.context = context;
        this.sessionId = context.sessionId();
        this.clock = context.clock();
        this.acceptor = context.type() == SessionType.ACCEPTOR;
        this.log = context.log();
        this.ownCompId = sessionId.senderCompId();
        this.messageBuffer = new UnsafeBuffer(new byte[context.mtuSize()]);
        this.builder.wrap(messageBuffer);
        this.adminBuilder.wrap(new UnsafeBuffer(new byte[4096]));
        this.frameBuffer = new UnsafeBuffer(new byte[context.mtuSize() + 4096]);
        this.inBytes = ByteBuffer.allocateDirect(context.receiveBufferSize());
        this.inBuffer = new UnsafeBuffer(inBytes);
        this.outBytes = ByteBuffer.allocateDirect(context.mtuSize() + 4200);
        this.outBuffer = new UnsafeBuffer(outBytes);
        this.heartbeatMs = context.heartbeatInterval() * 1000L;
    }

    @Override
    public String toString() {
        return ownCompId + "->" + sessionId.targetCompId();
    }

    public SessionState state() {
        return state;
    }

    @Override
    public void onOpen() {
        if (log != null)
            log.open();
        if (acceptor) {
            try {
                server = ServerSocketChannel.open();
                server.setOption(StandardSocketOptions.SO_REUSEADDR, true);
                InetAddress address = context.host() == null ? InetAddress.getLoopbackAddress() : InetAddress.getByName(context.host());
                server.bind(new InetSocketAddress(address, context.port()));
                server.configureBlocking(false);
            } catch (IOException e) {
                throw new IllegalStateException("Session " + this + " cannot listen on port " + context.port() + ": " + e.getMessage(), e);
            }
        }
    }

    @Override
    public void onClose() {
        if (state.status() == SessionStatus.APPLICATION_CONNECTED)
            sendAdmin(MsgType.LOGOUT, adminBuilder.clear().addString(58, "Session closed"));
        disconnect("Session closed");
        try {
            if (server != null)
                server.close();
        } catch (IOException e) {
            LOG.warn("Session %s: cannot close the listening socket: %s").with(this).with(e);
        }
        if (log != null)
            log.close();
    }

    @Override
    public int doWork() {
        int work = 0;
        if (state.status() == SessionStatus.DISCONNECTED)
            work += connect();
        work += receiveMessages();
        work += processTimers(clock.time());
        return work;
    }

    /** Whether a connection from this address may log on to an acceptor session. */
    protected boolean isAllowed(InetSocketAddress remoteAddress) {
        return true;
    }

    /** Acceptor hook: null accepts the Logon, any other text refuses it with that reason. */
    protected String onLogonRequest(Header header, Message logon) {
        return null;
    }

    protected void onStatusUpdate(SessionStatus previous, SessionStatus current) {
    }

    protected void makeLogon(boolean resetSeqNum, MessageBuilder builder) {
        builder.addInt(98, 0);
        builder.addInt(108, (int) (heartbeatMs / 1000));
        if (resetSeqNum)
            builder.addBoolean(141, true);
    }

    protected void onAppMessage(Header header, Message message) {
    }

    protected void onError(Throwable e) {
        LOG.error("Session %s error: %s").with(this).with(e);
    }

    protected void processError(Throwable e) {
        onError(e);
    }

    protected void sendAppMessage(ByteSequence msgType, Buffer buffer, int offset, int length) {
        sendMessage(msgType, buffer, offset, length);
    }

    /**
     * Sends one message: the header and trailer are added around the body fields in buffer.
     * @throws TimeoutException when the socket does not take the message within the send timeout
     */
    protected void sendMessage(ByteSequence msgType, Buffer buffer, int offset, int length) {
        if (channel == null)
            throw new IllegalStateException("Session " + this + " is not connected");
        int seqNum = state.nextSenderSeqNum();
        send(msgType, seqNum, false, buffer, offset, length);
        state.nextSenderSeqNum(seqNum + 1);
    }

    public void disconnect(String reason) {
        if (channel == null)
            return;
        LOG.info("Session %s disconnected: %s").with(this).with(reason);
        try {
            channel.close();
        } catch (IOException e) {
            LOG.warn("Session %s: close failed: %s").with(this).with(e);
        }
        channel = null;
        inLength = 0;
        setStatus(SessionStatus.DISCONNECTED);
    }

    /** Sends Logout and waits for the counterparty's Logout until the logon timeout. */
    public void logout(String reason) {
        if (state.status() == SessionStatus.APPLICATION_CONNECTED && sendAdmin(MsgType.LOGOUT, adminBuilder.clear().addString(58, reason))) {
            deadline = clock.time() + context.logonTimeout();
            setStatus(SessionStatus.SENT_LOGOUT);
        }
    }

    protected int processTimers(long now) {
        SessionStatus status = state.status();
        if (status == SessionStatus.DISCONNECTED)
            return 0;
        if (status != SessionStatus.APPLICATION_CONNECTED) {
            if (now <= deadline)
                return 0;
            disconnect(status == SessionStatus.SENT_LOGOUT ? "Logout timeout" : "Logon timeout");
            return 1;
        }
        long silence = now - lastReceivedTime;
        if (testRequestSent && silence > 2 * heartbeatMs) {
            disconnect("Heartbeat timeout");
            return 1;
        }
        if (!testRequestSent && silence > heartbeatMs + heartbeatMs / 5) {
            testRequestSent = sendAdmin(MsgType.TEST_REQUEST, adminBuilder.clear().addLong(112, now));
            return 1;
        }
        if (now - lastSentTime >= heartbeatMs) {
            sendAdmin(MsgType.HEARTBEAT, adminBuilder.clear());
            return 1;
        }
        return 0;
    }

    protected int receiveMessages() {
        if (channel == null)
            return 0;
        int read;
        try {
            inBytes.limit(inBytes.capacity()).position(inLength);
            read = channel.read(inBytes);
        } catch (IOException e) {
            disconnect("Connection error: " + e.getMessage());
            return 0;
        }
        if (read < 0) {
            disconnect("Connection closed by counterparty");
            return 0;
        }
        inLength += read;
        int offset = 0;
        int count = 0;
        while (channel != null) {
            int frame = frameLength(inBuffer, offset, inLength - offset);
            if (frame == 0)
                break;
            if (frame < 0) {
                disconnect("Garbled message");
                return count;
            }
            onMessage(offset, frame);
            offset += frame;
            count++;
        }
        if (channel != null) {
            inBuffer.putBytes(0, inBuffer, offset, inLength - offset);
            inLength -= offset;
            if (inLength == inBytes.capacity())
                disconnect("Message longer than the receive buffer");
        }
        return count;
    }

    private int connect() {
        SocketChannel connected = null;
        try {
            if (acceptor) {
                connected = server.accept();
                if (connected == null)
                    return 0;
                if (!isAllowed((InetSocketAddress) connected.getRemoteAddress())) {
                    LOG.warn("Session %s: connection from %s refused").with(this).with(connected.getRemoteAddress());
                    connected.close();
                    return 1;
                }
                context.makeSocketOptions().apply(connected);
                connected.configureBlocking(false);
            } else {
                connected = context.connector().connect();
                if (connected == null)
                    return 0;
            }
        } catch (IOException e) {
            LOG.warn("Session %s: %s").with(this).with(e.getMessage());
            return 0;
        }
        long now = clock.time();
        channel = connected;
        inLength = 0;
        lastReceivedTime = now;
        lastSentTime = now;
        deadline = now + context.logonTimeout();
        testRequestSent = false;
        setStatus(SessionStatus.SOCKET_CONNECTED);
        if (!acceptor) {
            heartbeatMs = context.heartbeatInterval() * 1000L;
            boolean reset = context.resetSeqNumsOnLogon();
            if (reset)
                resetSeqNums();
            makeLogon(reset, adminBuilder.clear());
            if (sendAdmin(MsgType.LOGON, adminBuilder))
                setStatus(SessionStatus.SENT_LOGON);
        }
        return 1;
    }

    private void onMessage(int offset, int length) {
        long now = clock.time();
        lastReceivedTime = now;
        testRequestSent = false;
        if (log != null)
            log.log(true, now, inBuffer, offset, length);
        if (!message.parse(inBuffer, offset, length)) {
            disconnect("Malformed message");
            return;
        }
        if (checksum(inBuffer, offset, length - 7) != message.getInt(10, -1)) {
            LOG.warn("Session %s: message with a wrong checksum ignored").with(this);
            return;
        }
        header.set(message);
        if (header.msgType() == null || header.senderCompId() == null || header.targetCompId() == null) {
            disconnect("MsgType, SenderCompID or TargetCompID missing");
            return;
        }
        String type = header.msgType();
        SessionStatus status = state.status();
        if (acceptor && status == SessionStatus.SOCKET_CONNECTED && sessionId.senderCompId() == null)
            ownCompId = header.targetCompId();
        if (acceptor && !sessionId.targetCompId().equals(header.senderCompId())) {
            refuse("Unknown SenderCompID " + header.senderCompId());
            return;
        }
        if (acceptor && !ownCompId.equals(header.targetCompId())) {
            refuse("Unknown TargetCompID " + header.targetCompId());
            return;
        }
        if ("A".equals(type)) {
            onLogon(status);
            return;
        }
        if (status != SessionStatus.APPLICATION_CONNECTED && status != SessionStatus.SENT_LOGOUT) {
            disconnect("5".equals(type) ? "Logout: " + message.getString(58) : "First message is not Logon");
            return;
        }
        if ("4".equals(type) && !message.getBoolean(123)) {
            state.nextTargetSeqNum(message.getInt(36, state.nextTargetSeqNum()));
            return;
        }
        if (!checkSeqNum())
            return;
        switch (type) {
            case "0":
                break;
            case "1":
                sendAdmin(MsgType.HEARTBEAT, adminBuilder.clear().addString(112, message.getString(112)));
                break;
            case "2":
                sendGapFill(message.getInt(7, 1));
                break;
            case "3":
                LOG.warn("Session %s: Reject received: %s").with(this).with(message.getString(58));
                break;
            case "4":
                state.nextTargetSeqNum(message.getInt(36, state.nextTargetSeqNum()));
                break;
            case "5":
                if (status != SessionStatus.SENT_LOGOUT)
                    sendAdmin(MsgType.LOGOUT, adminBuilder.clear());
                disconnect(message.hasTag(58) ? "Logout: " + message.getString(58) : "Logout");
                break;
            default:
                onAppMessage(header, message);
        }
    }

    private void onLogon(SessionStatus status) {
        if (status != (acceptor ? SessionStatus.SOCKET_CONNECTED : SessionStatus.SENT_LOGON)) {
            disconnect("Unexpected Logon");
            return;
        }
        boolean reset = message.getBoolean(141);
        if (acceptor) {
            String reason = onLogonRequest(header, message);
            if (reason != null) {
                refuse(reason);
                return;
            }
            heartbeatMs = message.getInt(108, context.heartbeatInterval()) * 1000L;
            if (reset || context.resetSeqNumsOnLogon())
                resetSeqNums();
        }
        if (!checkSeqNum())
            return;
        if (acceptor) {
            makeLogon(reset, adminBuilder.clear());
            if (!sendAdmin(MsgType.LOGON, adminBuilder))
                return;
        }
        LOG.info("Session %s logged on").with(this);
        setStatus(SessionStatus.APPLICATION_CONNECTED);
    }

    /** Accepts the message's sequence number, asks for a resend on a gap, logs out when it is too low. */
    private boolean checkSeqNum() {
        int seqNum = header.msgSeqNum();
        int expected = state.nextTargetSeqNum();
        if (seqNum < expected) {
            if (!header.possDup()) {
                sendAdmin(MsgType.LOGOUT, adminBuilder.clear().addString(58, "MsgSeqNum too low, expecting " + expected + " but received " + seqNum));
                disconnect("MsgSeqNum too low");
            }
            return false;
        }
        state.nextTargetSeqNum(seqNum + 1);
        if (seqNum > expected)
            sendAdmin(MsgType.RESEND_REQUEST, adminBuilder.clear().addInt(7, expected).addInt(16, 0));
        return true;
    }

    private void refuse(String reason) {
        sendAdmin(MsgType.LOGOUT, adminBuilder.clear().addString(58, reason));
        disconnect("Logon refused: " + reason);
    }

    /** Without a message store, a resend request is answered with a gap fill up to the next sequence number. */
    private void sendGapFill(int beginSeqNo) {
        adminBuilder.clear().addBoolean(123, true).addInt(36, state.nextSenderSeqNum());
        try {
            send(MsgType.SEQUENCE_RESET, beginSeqNo, true, adminBuilder.buffer(), 0, adminBuilder.size());
        } catch (RuntimeException e) {
            disconnect("Send failed: " + e.getMessage());
        }
    }

    private boolean sendAdmin(ByteSequence msgType, MessageBuilder body) {
        if (channel == null)
            return false;
        try {
            int seqNum = state.nextSenderSeqNum();
            send(msgType, seqNum, false, body.buffer(), 0, body.size());
            state.nextSenderSeqNum(seqNum + 1);
            return true;
        } catch (RuntimeException e) {
            disconnect("Send failed: " + e.getMessage());
            return false;
        }
    }

    private void send(ByteSequence msgType, int seqNum, boolean possDup, DirectBuffer body, int offset, int length) {
        long now = clock.time();
        frameBuilder.wrap(frameBuffer).startField(35);
        for (int i = 0; i < msgType.length(); i++)
            frameBuilder.appendByte(msgType.byteAt(i));
        frameBuilder.endField()
            .addString(49, ownCompId)
            .addString(56, sessionId.targetCompId())
            .addInt(34, seqNum);
        if (possDup)
            frameBuilder.addBoolean(43, true);
        frameBuilder.addTimestamp(52, now);
        int headerLength = frameBuilder.size();
        frameBuffer.putBytes(headerLength, body, offset, length);

        frameBuilder.wrap(outBuffer).addString(8, context.version().beginString()).addInt(9, headerLength + length);
        int total = frameBuilder.size();
        outBuffer.putBytes(total, frameBuffer, 0, headerLength + length);
        total += headerLength + length;
        int checksum = checksum(outBuffer, 0, total);
        outBuffer.putStringWithoutLengthAscii(total, "10=" + (char) ('0' + checksum / 100) + (char) ('0' + checksum / 10 % 10) + (char) ('0' + checksum % 10) + '\u0001');
        total += 7;

        if (log != null)
            log.log(false, now, outBuffer, 0, total);
        outBytes.limit(total).position(0);
        long timeout = now + context.sendTimeout();
        try {
            while (outBytes.hasRemaining()) {
                if (channel.write(outBytes) == 0) {
                    if (clock.time() > timeout)
                        throw new TimeoutException("Send timeout of session " + this);
                    Thread.yield();
                }
            }
        } catch (IOException e) {
            disconnect("Send failed: " + e.getMessage());
            throw new IllegalStateException(e.getMessage(), e);
        }
        lastSentTime = now;
    }

    private void resetSeqNums() {
        state.nextSenderSeqNum(1);
        state.nextTargetSeqNum(1);
    }

    private void setStatus(SessionStatus status) {
        SessionStatus previous = state.status();
        if (previous != status) {
            state.status(status);
            onStatusUpdate(previous, status);
        }
    }

    private static int checksum(DirectBuffer buffer, int offset, int length) {
        int sum = 0;
        for (int i = offset; i < offset + length; i++)
            sum += buffer.getByte(i);
        return sum & 0xFF;
    }

    /** @return the length of the complete message at offset, 0 when more bytes are needed, -1 for garbage */
    private static int frameLength(DirectBuffer buffer, int offset, int length) {
        if (length < 2)
            return 0;
        if (buffer.getByte(offset) != '8' || buffer.getByte(offset + 1) != '=')
            return -1;
        int i = offset + 2;
        int end = offset + length;
        while (i < end && buffer.getByte(i) != Message.SOH)
            if (++i - offset > 32)
                return -1;
        if (i + 3 > end)
            return 0;
        if (buffer.getByte(i + 1) != '9' || buffer.getByte(i + 2) != '=')
            return -1;
        int bodyLength = 0;
        for (i += 3; i < end && buffer.getByte(i) != Message.SOH; i++) {
            byte b = buffer.getByte(i);
            if (b < '0' || b > '9' || bodyLength > 1 << 24)
                return -1;
            bodyLength = bodyLength * 10 + b - '0';
        }
        int total = i + 1 + bodyLength + 7 - offset;
        if (total > length)
            return 0;
        int trailer = offset + total - 7;
        if (buffer.getByte(trailer) != '1' || buffer.getByte(trailer + 1) != '0' || buffer.getByte(trailer + 2) != '=' || buffer.getByte(trailer + 6) != Message.SOH)
            return -1;
        return total;
    }
}
