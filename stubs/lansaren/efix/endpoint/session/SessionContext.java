// Stand-in for the efix FIX engine: the settings of one FIX session.
package lansaren.efix.endpoint.session;

import lansaren.anvil.util.clock.EpochClock;
import lansaren.anvil.util.clock.SystemEpochClock;
import lansaren.efix.FixVersion;
import lansaren.efix.SessionId;
import lansaren.efix.SessionType;
import lansaren.efix.endpoint.connector.Connector;
import lansaren.efix.endpoint.connector.InitiatorConnector;
import lansaren.efix.endpoint.connector.channel.SocketOptions;
import lansaren.efix.endpoint.log.MessageLog;

import java.net.InetSocketAddress;

public class SessionContext {

    private final String host;
    private final int port;
    private final SessionType type;
    private final FixVersion version;
    private final SessionId sessionId;

    private EpochClock clock = SystemEpochClock.INSTANCE;
    private boolean resetSeqNumsOnLogon;
    private MessageLog log;
    private Connector connector;
    private int logonTimeout = 5000;
    private int heartbeatInterval = 30;
    private int sendTimeout = 5000;
    private long connectInterval = 5000;
    private int sendBufferSize = 64 * 1024;
    private int receiveBufferSize = 64 * 1024;
    private int mtuSize = 64 * 1024;

    public SessionContext(String host, int port, SessionType type, FixVersion version, SessionId sessionId) {
        this.host = host;
        this.port = port;
        this.type = type;
        this.version = version;
        this.sessionId = sessionId;
    }

    public SessionContext resetSeqNumsOnLogon(boolean value) {
        resetSeqNumsOnLogon = value;
        return this;
    }

    public SessionContext log(MessageLog value) {
        log = value;
        return this;
    }

    public SessionContext logonTimeout(int ms) {
        logonTimeout = ms;
        return this;
    }

    public SessionContext clock(EpochClock value) {
        clock = value;
        return this;
    }

    public SessionContext sendBufferSize(int value) {
        sendBufferSize = value;
        return this;
    }

    public SessionContext receiveBufferSize(int value) {
        receiveBufferSize = value;
        return this;
    }

    public SessionContext mtuSize(int value) {
        mtuSize = value;
        return this;
    }

    public SessionContext connector(Connector value) {
        connector = value;
        return this;
    }

    public SocketOptions makeSocketOptions() {
        return new SocketOptions(sendBufferSize, receiveBufferSize);
    }

    /** The connector set by {@link #connector(Connector)}, else one to host:port. */
    Connector connector() {
        if (connector == null)
            connector = new InitiatorConnector(new InetSocketAddress(host, port), makeSocketOptions(), clock, connectInterval);
        return connector;
    }

    public EpochClock clock() {
        return clock;
    }

    public long connectInterval() {
        return connectInterval;
    }

    public String host() {
        return host;
    }

    public int port() {
        return port;
    }

    public SessionType type() {
        return type;
    }

    public FixVersion version() {
        return version;
    }

    public SessionId sessionId() {
        return sessionId;
    }

    public boolean resetSeqNumsOnLogon() {
        return resetSeqNumsOnLogon;
    }

    public MessageLog log() {
        return log;
    }

    public int logonTimeout() {
        return logonTimeout;
    }

    public int heartbeatInterval() {
        return heartbeatInterval;
    }

    public int sendTimeout() {
        return sendTimeout;
    }

    public int receiveBufferSize() {
        return receiveBufferSize;
    }

    public int mtuSize() {
        return mtuSize;
    }
}
