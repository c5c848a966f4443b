// Stand-in for the gateway framework: the running authentication service; logons are refused while it is closed.
package lansaren.ember.service.gateway.authentication;

import lansaren.anvil.util.Disposable;

public interface GatewayAuthenticator extends Disposable, GatewayAuthentication {
}
