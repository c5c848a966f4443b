// Stand-in for the efix FIX engine: which side opens the connection.
package lansaren.efix;

public enum SessionType {
    INITIATOR, ACCEPTOR
}
