/*
 * Builds mark-and-sweep snapshot processors from injected order cache settings. It rejects
 * settings whose inactive-order cache holds fewer than 16 entries before any processor is created.
 * Each create call re-checks the settings and returns a new processor.
 */
package lansaren.ember.journal.compaction;

import com.typesafe.config.Config;

import lansaren.anvil.journal.snapshot.JournalSnapshotProcessor;
import lansaren.anvil.util.annotation.Required;
import lansaren.ember.service.oms.cache.OrdersCacheSettings;

public class MarkSweepCompactionProcessorFactory implements CompactionProcessorFactory {

    @Required
    private OrdersCacheSettings cache;

    public OrdersCacheSettings getCache() {
        return cache;
    }

    public void setCache(OrdersCacheSettings cache) {
        this.cache = cache;
    }

    @Override
    public JournalSnapshotProcessor create(Config config) {
        // If setCache was never called, cache is null and the check throws NullPointerException
        // before any processor is built.
        verifyCacheSettings();
        return new MarkSweepSnapshotProcessor(config, cache);
    }

    private void verifyCacheSettings() {
        final int maxInactiveOrdersCacheSize = this.cache.getMaxInactiveOrdersCacheSize();

        // Example: a size of 15 throws IllegalArgumentException, while 16 passes.
        if (maxInactiveOrdersCacheSize < 16)
            throw new IllegalArgumentException("max inactive order cache size less than 16: " + maxInactiveOrdersCacheSize);
    }
}
