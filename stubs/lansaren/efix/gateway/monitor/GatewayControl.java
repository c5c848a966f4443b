// Stand-in for the efix FIX engine: approves the logons of gateway sessions.
package lansaren.efix.gateway.monitor;

public interface GatewayControl {

    /** @return null to accept the logon, else the reason it is refused */
    String onLogon(long sessionId, String senderCompId, String password);
}
