// Stand-in for the efix FIX engine: an application message (MsgType field and body) for one gateway session connection.
package lansaren.efix.gateway.message;

import lansaren.anvil.util.buffer.Buffer;

public class MutableDataMessage {

    private Buffer data;
    private long sessionId;
    private long connectionId;

    public Buffer getData() {
        return data;
    }

    public void setData(Buffer data) {
        this.data = data;
    }

    public long getSessionId() {
        return sessionId;
    }

    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    /** 0 means the session's current connection. */
    public long getConnectionId() {
        return connectionId;
    }

    public void setConnectionId(long connectionId) {
        this.connectionId = connectionId;
    }
}
