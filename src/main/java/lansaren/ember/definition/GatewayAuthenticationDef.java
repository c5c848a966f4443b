/*
 * Holds the gateway authenticator factory class, its settings and an idle strategy definition.
 * create builds the factory from those settings.
 */
package lansaren.ember.definition;

import com.typesafe.config.Config;

import lansaren.anvil.util.annotation.Required;
import lansaren.ember.service.gateway.authentication.GatewayAuthenticatorFactory;
import lansaren.ember.util.ConfigUtil;

public class GatewayAuthenticationDef {

    @Required
    protected Class<? extends GatewayAuthenticatorFactory> factory;

    @Required
    protected Config settings;

    /**
     * Only stored and exposed through its getter; create does not read it.
     */
    @Required
    protected IdleStrategyDef idleStrategy;

    public GatewayAuthenticatorFactory create() {
        // Returns the factory itself, not an authenticator, and builds a new one on every call.
        return ConfigUtil.createBean(settings, factory);
    }

    public Class<? extends GatewayAuthenticatorFactory> getFactory() {
        return factory;
    }

    public void setFactory(Class<? extends GatewayAuthenticatorFactory> factory) {
        this.factory = factory;
    }

    public Config getSettings() {
        return settings;
    }

    public void setSettings(Config settings) {
        this.settings = settings;
    }

    public IdleStrategyDef getIdleStrategy() {
        return idleStrategy;
    }

    public void setIdleStrategy(IdleStrategyDef idleStrategy) {
        this.idleStrategy = idleStrategy;
    }

}
