// Stand-in for the efix FIX engine: the states of a FIX session.
package lansaren.efix.endpoint.state;

public enum SessionStatus {
    DISCONNECTED, SOCKET_CONNECTED, SENT_LOGON, APPLICATION_CONNECTED, SENT_LOGOUT
}
