// Stand-in for the efix FIX engine: a gateway control that accepts every logon.
package lansaren.efix.gateway.monitor.noop;

import lansaren.efix.gateway.monitor.GatewayControl;

public final class NoOpGatewayControl implements GatewayControl {

    public static final NoOpGatewayControl INSTANCE = new NoOpGatewayControl();

    private NoOpGatewayControl() {
    }

    @Override
    public String onLogon(long sessionId, String senderCompId, String password) {
        return null;
    }
}
