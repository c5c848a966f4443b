// Stand-in for the gateway framework: checks the credentials of a FIX client's logon.
package lansaren.ember.service.gateway.authentication;

public interface GatewayAuthentication {

    /** @return null when the client may log on, else the reason it may not */
    String authenticate(String senderCompId, String password);
}
