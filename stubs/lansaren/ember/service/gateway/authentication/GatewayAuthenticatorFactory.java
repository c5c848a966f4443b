// Stand-in for the gateway framework: makes the authenticator; gateways authenticate through the factory, which hands on to the authenticator it made.
package lansaren.ember.service.gateway.authentication;

import java.util.concurrent.atomic.AtomicReference;

public abstract class GatewayAuthenticatorFactory implements GatewayAuthentication {

    private final AtomicReference<GatewayAuthenticator> authenticator = new AtomicReference<>();

    public GatewayAuthenticator create(GatewayAuthenticatorContext context) {
        authenticator.set(createAuthenticator(context));
        return authenticator.get();
    }

    protected abstract GatewayAuthenticator createAuthenticator(GatewayAuthenticatorContext context);

    @Override
    public String authenticate(String senderCompId, String password) {
        GatewayAuthenticator current = authenticator.get();
        return current == null ? "Authentication service is not running" : current.authenticate(senderCompId, password);
    }
}
