// Stand-in for the efix FIX engine: a session's own and counterparty CompIDs.
package lansaren.efix;

public final class SessionId {

    private final String senderCompId;
    private final String targetCompId;

    public SessionId(String senderCompId, String targetCompId) {
        this.senderCompId = senderCompId;
        this.targetCompId = targetCompId;
    }

    public String senderCompId() {
        return senderCompId;
    }

    public String targetCompId() {
        return targetCompId;
    }
}
