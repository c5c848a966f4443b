/*
 * Describes a service by a factory class and its settings. create builds that factory from the
 * settings with the given injector and returns the service it makes.
 */
package lansaren.ember.definition;

import com.typesafe.config.Config;

import lansaren.anvil.service.Service;
import lansaren.anvil.util.Factory;
import lansaren.anvil.util.annotation.Required;
import lansaren.ember.service.BeanInjectionService;
import lansaren.ember.util.ConfigUtil;

public class CustomServiceDef {

    @Required
    protected Class<Factory<Service>> factory;

    @Required
    protected Config settings;

    public Class<Factory<Service>> getFactory() {
        return factory;
    }

    public void setFactory(Class<Factory<Service>> factory) {
        this.factory = factory;
    }

    public Config getSettings() {
        return settings;
    }

    public void setSettings(Config settings) {
        this.settings = settings;
    }

    /**
     * A new factory bean is built on every call, and its create result is returned as is.
     */
    public Service create(BeanInjectionService injector) {
        Factory<Service> serviceFactory = ConfigUtil.createBean(settings, factory, injector);
        return serviceFactory.create();
    }

}
