/*
 * Describes a drop copy service: the inherited service settings plus a required order-event filter
 * and an optional event transformer. FilterDef is itself a factory of Predicate<OrderEvent> that
 * builds its configured factory class from its settings. createTransformer builds an
 * OrderEventTransformer from the transformer definition.
 */
package lansaren.ember.definition;

import com.typesafe.config.Config;

import lansaren.anvil.util.Factory;
import lansaren.anvil.util.annotation.Optional;
import lansaren.anvil.util.annotation.Required;
import lansaren.ember.message.trade.OrderEvent;
import lansaren.ember.service.OrderEventTransformer;
import lansaren.ember.service.dropcopy.DropCopy;
import lansaren.ember.service.dropcopy.DropCopyContext;
import lansaren.ember.util.ConfigUtil;

import java.util.function.Predicate;

import javax.annotation.Nullable;

public class DropCopyDef extends ServiceDef<DropCopy, DropCopyContext> {

    @Required
    protected FilterDef    filter;

    /**
     * When absent, createTransformer returns null, so callers must handle having no transformer.
     */
    @Optional
    protected ConfigUtil.FactoryDef transformer;

    public FilterDef getFilter() {
        return filter;
    }

    public void setFilter(FilterDef filter) {
        this.filter = filter;
    }

    public void setTransformer(ConfigUtil.FactoryDef transformer) {
        this.transformer = transformer;
    }

    public ConfigUtil.FactoryDef getTransformer() {
        return transformer;
    }

    @Nullable
    public OrderEventTransformer createTransformer() {
        if (transformer == null) {
            return null;
        }

        // Builds a new transformer bean on every call.
        return ConfigUtil.createBean(transformer, OrderEventTransformer.class);
    }

    /**
     * The factory class is instantiated with its settings, and what it creates becomes the filter.
     */
    public static class FilterDef implements Factory<Predicate<OrderEvent>> {

        @Required
        protected Class<Factory<Predicate<OrderEvent>>> factory;

        @Required
        protected Config settings;

        public Class<Factory<Predicate<OrderEvent>>> getFactory() {
            return factory;
        }

        public void setFactory(Class<Factory<Predicate<OrderEvent>>> factory) {
            this.factory = factory;
        }

        public Config getSettings() {
            return settings;
        }

        public void setSettings(Config settings) {
            this.settings = settings;
        }

        @Override
        public Predicate<OrderEvent> create() {
            // Unlike CustomServiceDef, no injector is passed, so the factory is built from
            // settings alone, freshly on each create call.
            Factory<Predicate<OrderEvent>> filterFactory = ConfigUtil.createBean(settings, factory);
            return filterFactory.create();
        }

    }

}
