/*
 * Holds a warehouse unit's settings as a bean filled from config, along with nested definitions
 * that build message and order data loaders. EmberWarehouseApp fills it with
 * ConfigUtil.createBean, calls conclude to check it, and then reads the strategy factories. Each
 * LoaderDef pairs a filter with a DataLoaderDef whose factory class and settings become a loader
 * only when create is called.
 */
package lansaren.ember.data.warehouse;

import com.typesafe.config.Config;

import lansaren.anvil.util.annotation.BeanFactory;
import lansaren.anvil.util.annotation.Duration;
import lansaren.anvil.util.annotation.Optional;
import lansaren.anvil.util.concurrent.strategy.IdleStrategyFactory;
import lansaren.ember.message.trade.TradeApiMessage;
import lansaren.ember.util.ConfigUtil;
import lansaren.ember.util.RestartStrategyDef;
import lansaren.ember.warehouse.api.loader.DataLoader;
import lansaren.ember.warehouse.api.loader.DataLoaderContext;
import lansaren.ember.warehouse.api.loader.DataLoaderFactory;
import lansaren.ember.warehouse.api.message.OrderData;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Predicate;

public class EmberWarehouseDef {
    private boolean live;
    private boolean raw;

    @Duration
    private int commitPeriod;
    private int readBatchLimit;

    private IdleStrategyFactory idleStrategy;
    private RestartStrategyDef restartStrategy;

    private Path fence;
    private int fenceWindow;

    /**
     * Each list is optional on its own, but conclude rejects the bean unless at least one of the
     * two is non-empty.
     */
    @Optional
    private List<LoaderDef<TradeApiMessage>> messages;

    @Optional
    private List<LoaderDef<OrderData>> orders;

    @Optional
    private boolean storeCustomAttributes;

    public boolean isLive() {
        return live;
    }

    public void setLive(final boolean live) {
        this.live = live;
    }

    public boolean isRaw() {
        return raw;
    }

    public void setRaw(final boolean raw) {
        this.raw = raw;
    }

    public int getCommitPeriod() {
        return commitPeriod;
    }

    public void setCommitPeriod(final int commitPeriod) {
        this.commitPeriod = commitPeriod;
    }

    public int getReadBatchLimit() {
        return readBatchLimit;
    }

    public void setReadBatchLimit(final int readBatchLimit) {
        this.readBatchLimit = readBatchLimit;
    }

    public IdleStrategyFactory getIdleStrategy() {
        return idleStrategy;
    }

    public void setIdleStrategy(final IdleStrategyFactory idleStrategy) {
        this.idleStrategy = idleStrategy;
    }

    public RestartStrategyDef getRestartStrategy() {
        return restartStrategy;
    }

    public void setRestartStrategy(final RestartStrategyDef restartStrategy) {
        this.restartStrategy = restartStrategy;
    }

    public Path getFence() {
        return fence;
    }

    public void setFence(final Path fence) {
        this.fence = fence;
    }

    public int getFenceWindow() {
        return fenceWindow;
    }

    public void setFenceWindow(final int fenceWindow) {
        this.fenceWindow = fenceWindow;
    }

    public List<LoaderDef<TradeApiMessage>> getMessages() {
        return messages;
    }

    public void setMessages(final List<LoaderDef<TradeApiMessage>> messages) {
        this.messages = messages;
    }

    public List<LoaderDef<OrderData>> getOrders() {
        return orders;
    }

    public void setOrders(final List<LoaderDef<OrderData>> orders) {
        this.orders = orders;
    }

    public boolean isStoreCustomAttributes() {
        return storeCustomAttributes;
    }

    public void setStoreCustomAttributes(boolean storeCustomAttributes) {
        this.storeCustomAttributes = storeCustomAttributes;
    }

    /**
     * Checks rules that the setters do not enforce. A readBatchLimit of 0 or less throws, so 0
     * gives "Read batch limit must be positive: 0". It then returns as soon as one loader list has
     * entries; messages = [] with orders = null falls through to the final throw.
     */
    public void conclude() {
        if (readBatchLimit < 1) {
            throw new IllegalArgumentException("Read batch limit must be positive: " + readBatchLimit);
        }

        if (messages != null && !messages.isEmpty()) return;
        if (orders != null && !orders.isEmpty()) return;

        throw new IllegalArgumentException("Both message and order data loaders are not specified");
    }

    /**
     * Pairs a filter over T with the definition that builds the loader; createLoader simply
     * delegates to that definition, so calling it while loader is unset throws a
     * NullPointerException.
     */
    public static final class LoaderDef<T> {
        @BeanFactory
        private Predicate<T> filter;

        private DataLoaderDef<T> loader;

        public Predicate<T> getFilter() {
            return filter;
        }

        public void setFilter(final Predicate<T> filter) {
            this.filter = filter;
        }

        public DataLoaderDef<T> getLoader() {
            return loader;
        }

        public void setLoader(final DataLoaderDef<T> loader) {
            this.loader = loader;
        }

        public DataLoader<T> createLoader(final DataLoaderContext context) {
            return loader.create(context);
        }
    }

    /**
     * Keeps the factory class and its own settings unresolved until create is called, which keeps
     * config parsing separate from loader construction.
     */
    public static final class DataLoaderDef<T> {
        private Class<? extends DataLoaderFactory<DataLoader<T>>> factory;
        private Config settings;

        public void setFactory(final Class<? extends DataLoaderFactory<DataLoader<T>>> factory) {
            this.factory = factory;
        }

        public void setSettings(final Config settings) {
            this.settings = settings;
        }

        public DataLoader<T> create(final DataLoaderContext context) {
            // Each call builds a new factory bean from settings and asks it for a loader, so two
            // calls yield loaders from two separate factory instances.
            return ConfigUtil.createBean(settings, factory).create(context);
        }
    }
}
