/*
 * Describes a service by name, factory class, queue capacity, idle strategy and a Config of
 * settings, and builds the service through create. The type parameters fix the service type that
 * create returns and the context it accepts, so subclasses such as the gateway definitions only
 * bind them. The factory and settings must be set before create is called.
 */
package lansaren.ember.definition;

import com.typesafe.config.Config;

import lansaren.anvil.util.annotation.Required;
import lansaren.ember.service.ServiceFactory;
import lansaren.ember.util.ConfigUtil;

public class ServiceDef<Service extends lansaren.anvil.service.Service, Context> {

    @Required
    protected String    name;

    @Required
    protected Class<? extends ServiceFactory>   factory;

    @Required
    protected int           queueCapacity;

    @Required
    protected IdleStrategyDef idleStrategy;

    @Required
    protected Config              settings;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Class<? extends ServiceFactory> getFactory() {
        return factory;
    }

    public void setFactory(Class<? extends ServiceFactory> factory) {
        this.factory = factory;
    }

    public int getQueueCapacity() {
        return queueCapacity;
    }

    public void setQueueCapacity(int queueCapacity) {
        this.queueCapacity = queueCapacity;
    }

    public IdleStrategyDef getIdleStrategy() {
        return idleStrategy;
    }

    public void setIdleStrategy(IdleStrategyDef idleStrategy) {
        this.idleStrategy = idleStrategy;
    }

    public Config getSettings() {
        return settings;
    }

    public void setSettings(Config settings) {
        this.settings = settings;
    }

    /**
     * Turns settings into a factory bean of the configured class through ConfigUtil.createBean,
     * then passes the context to that factory. The cast to Service is unchecked because of
     * erasure, so a factory that returns another type fails only where the caller uses the result.
     */
    public Service create(Context context) {
        ServiceFactory serviceFactory = ConfigUtil.createBean(settings, factory);
        return (Service) serviceFactory.create(context);
    }
}
