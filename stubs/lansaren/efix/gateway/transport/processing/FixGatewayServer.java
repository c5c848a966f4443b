// Stand-in for the efix FIX engine: a FIX acceptor transport; it runs the session level of each registered session and passes application messages through two queues.
package lansaren.efix.gateway.transport.processing;

import lansaren.anvil.util.ByteSequence;
import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.buffer.UnsafeBuffer;
import lansaren.anvil.util.clock.EpochClock;
import lansaren.anvil.util.concurrent.AbstractWorker;
import lansaren.anvil.util.concurrent.buffer.MessageHandler;
import lansaren.anvil.util.concurrent.buffer.SPSCRingBuffer;
import lansaren.anvil.util.io.nioserver.TransportContext;
import lansaren.efix.FixVersion;
import lansaren.efix.SessionId;
import lansaren.efix.SessionType;
import lansaren.efix.endpoint.session.Session;
import lansaren.efix.endpoint.session.SessionContext;
import lansaren.efix.endpoint.state.SessionStatus;
import lansaren.efix.gateway.monitor.GatewayControl;
import lansaren.efix.message.Header;
import lansaren.efix.message.Message;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;

import org.agrona.collections.Long2ObjectHashMap;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Data records in both queues have type {@link #DATA_MESSAGE_TYPE} and the layout [connectionId:8][sessionId:8][payload],
 * where the payload is the MsgType field followed by the body fields, without header and trailer. An outbound
 * {@link #LOGOUT_MESSAGE_TYPE} record with the same layout logs the session out; its payload is the reason.
 */
public class FixGatewayServer extends AbstractWorker {

    public static final int DATA_MESSAGE_TYPE = 3;
    public static final int LOGOUT_MESSAGE_TYPE = 5;

    private static final Log LOG = LogFactory.getLog(FixGatewayServer.class);
    private static final int[] HEADER_TAGS = {8, 9, 10, 34, 35, 43, 49, 52, 56, 97, 122};

    private final TransportContext transport;
    private final String name;
    private final SPSCRingBuffer inQueue;
    private final SPSCRingBuffer outQueue;
    private final GatewayControl control;
    private final EpochClock clock;
    private final boolean resetSeqNumsOnLogon;
    private final List<GatewaySession> sessions = new ArrayList<>();
    private final Long2ObjectHashMap<GatewaySession> sessionById = new Long2ObjectHashMap<>();
    private final MessageHandler outHandler = this::onOutbound;
    private final TypeView msgType = new TypeView();
    private long nextConnectionId = 1;

    public FixGatewayServer(TransportContext transport, String name, SPSCRingBuffer inQueue, SPSCRingBuffer outQueue,
                            GatewayControl control, EpochClock clock, boolean resetSeqNumsOnLogon) {
        this.transport = transport;
        this.name = name;
        this.inQueue = inQueue;
        this.outQueue = outQueue;
        this.control = control;
        this.clock = clock;
        this.resetSeqNumsOnLogon = resetSeqNumsOnLogon;
    }

    /**
     * @param targetCompId the gateway's CompID that clients must send, or null to answer with whatever they send
     * @param remoteAddress the only address the client may connect from, or null for any
     */
    public Session registerSession(long id, String senderCompId, int port, String targetCompId, String remoteAddress) {
        SessionContext context = new SessionContext(transport.getHost(), port, SessionType.ACCEPTOR, FixVersion.FIX44, new SessionId(targetCompId, senderCompId))
            .resetSeqNumsOnLogon(resetSeqNumsOnLogon)
            .clock(clock)
            .sendBufferSize(transport.getSocketSendBufferSize())
            .receiveBufferSize(transport.getSocketReceiveBufferSize());
        GatewaySession session = new GatewaySession(context, id, remoteAddress, transport.getReceiverBufferSize());
        sessions.add(session);
        sessionById.put(id, session);
        return session;
    }

    @Override
    public void onOpen() {
        LOG.info("FIX gateway %s opens %s sessions").with(name).with(sessions.size());
        for (GatewaySession session : sessions)
            session.onOpen();
    }

    @Override
    public void onClose() {
        for (GatewaySession session : sessions)
            session.onClose();
    }

    @Override
    public int doWork() {
        int work = outQueue.read(outHandler, 1024);
        for (int i = 0; i < sessions.size(); i++)
            work += sessions.get(i).doWork();
        return work;
    }

    private void onOutbound(int type, Buffer buffer, int offset, int length) {
        long connectionId = buffer.getLong(offset);
        GatewaySession session = sessionById.get(buffer.getLong(offset + 8));
        if (type == LOGOUT_MESSAGE_TYPE && session != null) {
            session.logout(buffer.getStringWithoutLengthAscii(offset + 16, length - 16));
            return;
        }
        if (type != DATA_MESSAGE_TYPE)
            return;
        if (session == null || connectionId != 0 && connectionId != session.connectionId || session.state().status() != SessionStatus.APPLICATION_CONNECTED) {
            LOG.warn("FIX gateway %s: message for a session that is not logged on is dropped").with(name);
            return;
        }
        int start = offset + 16;
        int end = offset + length;
        int soh = start;
        while (soh < end && buffer.getByte(soh) != Message.SOH)
            soh++;
        if (soh == end || buffer.getByte(start) != '3' || buffer.getByte(start + 1) != '5' || buffer.getByte(start + 2) != '=') {
            LOG.warn("FIX gateway %s: outbound data does not start with MsgType").with(name);
            return;
        }
        msgType.wrap(buffer, start + 3, soh - start - 3);
        session.send(msgType, buffer, soh + 1, end - soh - 1);
    }

    private final class GatewaySession extends Session {

        private final long id;
        private final String remoteAddress;
        private final UnsafeBuffer data;
        private long connectionId;

        GatewaySession(SessionContext context, long id, String remoteAddress, int maxMessageSize) {
            super(context);
            this.id = id;
            this.remoteAddress = remoteAddress;
            this.data = new UnsafeBuffer(new byte[maxMessageSize]);
        }

        @Override
        protected boolean isAllowed(InetSocketAddress address) {
            return remoteAddress == null || remoteAddress.equals(address.getAddress().getHostAddress()) || remoteAddress.equals(address.getHostString());
        }

        @Override
        protected String onLogonRequest(Header header, Message logon) {
            return control.onLogon(id, header.senderCompId(), logon.getString(554));
        }

        @Override
        protected void onStatusUpdate(SessionStatus previous, SessionStatus current) {
            if (current == SessionStatus.SOCKET_CONNECTED)
                connectionId = nextConnectionId++;
        }

        @Override
        protected void onAppMessage(Header header, Message message) {
            data.putLong(0, connectionId);
            data.putLong(8, id);
            int length = 16;
            for (int i = 0; i < message.size(); i++) {
                int tag = message.tagAt(i);
                if (tag == 35 || !isHeaderTag(tag)) {
                    length += data.putNaturalIntAscii(length, tag);
                    data.putByte(length++, (byte) '=');
                    length += data.putStringWithoutLengthAscii(length, message.stringAt(i));
                    data.putByte(length++, Message.SOH);
                }
            }
            while (!inQueue.write(DATA_MESSAGE_TYPE, data, 0, length))
                Thread.yield();
        }

        void send(ByteSequence msgType, Buffer buffer, int offset, int length) {
            try {
                sendMessage(msgType, buffer, offset, length);
            } catch (RuntimeException e) {
                processError(e);
            }
        }
    }

    private static boolean isHeaderTag(int tag) {
        for (int headerTag : HEADER_TAGS)
            if (headerTag == tag)
                return true;
        return false;
    }

    private static final class TypeView implements ByteSequence {
        private Buffer buffer;
        private int offset;
        private int length;

        void wrap(Buffer buffer, int offset, int length) {
            this.buffer = buffer;
            this.offset = offset;
            this.length = length;
        }

        @Override
        public int length() {
            return length;
        }

        @Override
        public byte byteAt(int index) {
            return buffer.getByte(offset + index);
        }
    }
}
