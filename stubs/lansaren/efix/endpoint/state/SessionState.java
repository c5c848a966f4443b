// Stand-in for the efix FIX engine: a session's status and sequence numbers, readable from other threads.
package lansaren.efix.endpoint.state;

public final class SessionState {

    private volatile SessionStatus status = SessionStatus.DISCONNECTED;
    private volatile int nextSenderSeqNum = 1;
    private volatile int nextTargetSeqNum = 1;

    public SessionStatus status() {
        return status;
    }

    public void status(SessionStatus status) {
        this.status = status;
    }

    public int nextSenderSeqNum() {
        return nextSenderSeqNum;
    }

    public void nextSenderSeqNum(int value) {
        nextSenderSeqNum = value;
    }

    public int nextTargetSeqNum() {
        return nextTargetSeqNum;
    }

    public void nextTargetSeqNum(int value) {
        nextTargetSeqNum = value;
    }
}
