/*
 * Compacts a journal in two replay passes driven by the JournalSnapshotProcessor callbacks.
 * onBegin builds the order router, DMA destinations, an optional risk manager and the snapshot
 * writer. Each onPhaseBegin makes a new invoker and aims it at an EmberMarker in pass 1, or at an
 * EmberSweeper fed by the marker's remaining set in pass 2. onMessage decodes each journal message
 * into that target. The end of pass 2 appends positions, risks, service kill switches and a
 * sequence reset.
 */
package lansaren.ember.journal.compaction;

import com.typesafe.config.Config;

import lansaren.anvil.journal.snapshot.JournalSnapshotProcessor;
import lansaren.anvil.journal.snapshot.JournalSnapshotWriter;
import lansaren.anvil.message.MutableSequenceReset;
import lansaren.anvil.util.buffer.Buffer;
import lansaren.ember.app.EmberAppHelper;
import lansaren.ember.app.RiskPositionManagerFactory;
import lansaren.ember.service.Ember;
import lansaren.ember.service.EmberInvoker;
import lansaren.ember.service.engine.router.OrderRouter;
import lansaren.ember.service.oms.cache.OrdersCacheSettings;
import lansaren.ember.service.oms.risk.RiskManager;
import lansaren.ember.service.price.api.NoPricingService;
import lansaren.ember.service.price.api.PricingService;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;

public final class MarkSweepSnapshotProcessor implements JournalSnapshotProcessor {
    /**
     * The logger is keyed on the interface class, so messages appear under
     * JournalSnapshotProcessor rather than this class.
     */
    private static final Log LOG = LogFactory.getLog(JournalSnapshotProcessor.class);

    private final Config config;
    /**
     * Decided once in the constructor: a risk manager is built in onBegin only when the config
     * defines at least one risk table.
     */
    private final boolean withRisks;
    private final OrdersCacheSettings cacheSettings;
    /**
     * Created once and emptied in every onBegin, so entries from an earlier snapshot cannot leak
     * into the next one.
     */
    private final ServiceManager serviceManager;

    private OrderRouter orderRouter;
    private EmberAppHelper.DmaDestinationSet dmaDestinationSet;
    private RiskManager riskManager;

    private EmberMarker marker;
    private EmberSweeper sweeper;
    private Ember service;
    private EmberInvoker<Ember> invoker;

    private EmberJournalSnapshot snapshot;

    /**
     * Number of phases started since onBegin: 1 means mark, 2 means sweep.
     */
    private int phase;

    public MarkSweepSnapshotProcessor(Config config, OrdersCacheSettings cacheSettings) {
        this.cacheSettings = cacheSettings;
        this.config = config;
        this.withRisks = withRisks(config);
        this.serviceManager = new ServiceManager();
    }

    // JournalSnapshotProcessor callbacks

    @Override
    public void onBegin(JournalSnapshotWriter writer) {
        if (this.withRisks) {
            final PricingService pricingService = new NoPricingService();
            this.riskManager = EmberAppHelper.createRiskManager(config, pricingService);
        } else {
            // Set explicitly so that appendPositions and appendRisks skip their work when no risk
            // tables exist.
            this.riskManager = null;
        }

        this.orderRouter = EmberAppHelper.createOrderRouter(config);
        this.dmaDestinationSet = EmberAppHelper.createDmaDestinationSet(config);

        this.snapshot = new EmberJournalSnapshot(writer);

        this.serviceManager.reuse();

        // Reset so that the next onPhaseBegin increments phase to 1 and starts the mark pass.
        this.phase = 0;
    }

    @Override
    public void onComplete() {
        // clear state
        orderRouter = null;
        riskManager = null;
        snapshot = null;
    }

    @Override
    public void onPhaseBegin() {
        // A new invoker per phase keeps any state from decoding the mark pass out of the sweep
        // pass.
        invoker = new EmberInvoker<>();

        if (++phase == 1) {
            LOG.info("Snapshot: Mark Phase  (1 of 2). Marking the remaining set of orders.");

            marker = new EmberMarker(cacheSettings, orderRouter, dmaDestinationSet, riskManager, serviceManager);
            service = marker;
        } else {
            LOG.info("Snapshot: Sweep Phase (2 of 2). Sweeping the garbage.");

            // The marker must still exist here, because the sweeper is built from its remaining
            // set; it is dropped right after to free the mark state.
            sweeper = new EmberSweeper(snapshot, marker.buildRemainingSet());
            marker = null;
            service = sweeper;
        }
    }

    @Override
    public void onPhaseComplete() {
        if (phase == 1) {
            LOG.info("Snapshot: Mark Phase  (1 of 2). Complete.");
        } else {
            // appendSequence must run before invoker is cleared below, because it reads the sweep
            // invoker's sequence; the sequence reset is written last.
            appendPositions();
            appendRisks();
            appendServices();
            appendSequence();

            LOG.info("Snapshot: Sweep Phase (2 of 2). Complete.");
            sweeper = null;
        }

        service = null;
        invoker = null;
    }

    @Override
    public boolean oneMorePhase() {
        // Returns true only after the first phase, so the caller runs exactly two passes.
        return (phase == 1);
    }

    @Override
    public void onMessage(int messageType, Buffer buffer, int offset, int length) {
        // invoker and service exist only between onPhaseBegin and onPhaseComplete; a message
        // outside a phase throws NullPointerException.
        invoker.invoke(true, messageType, buffer, offset, length, service);
    }

    // private

    private void appendPositions() {
        if (riskManager != null) {
            LOG.info("Snapshot: Sweep Phase (2 of 2). Appending positions.");

            new PositionAppender(snapshot, riskManager).append();
        }
    }

    private void appendRisks() {
        if (riskManager != null) {
            LOG.info("Snapshot: Sweep Phase (2 of 2). Appending risks.");

            new RiskAppender(snapshot, riskManager).append();
        }
    }

    private void appendServices() {
        serviceManager.append(snapshot);
    }

    private void appendSequence() {
        // Whatever sequence the sweep invoker reports after the last message is written as a
        // MutableSequenceReset.
        final long sequence = invoker.sequence();
        final MutableSequenceReset seq = new MutableSequenceReset();

        seq.setSequence(sequence);

        LOG.info("Snapshot: Sweep Phase (2 of 2). Appending sequence: %s.").with(sequence);

        snapshot.write(seq);
    }

    private static boolean withRisks(Config config) {
        // Built with a null second argument, only to count table definitions; an empty result
        // disables risks and positions.
        return !RiskPositionManagerFactory.createRiskTableDefinitions(config, null).isEmpty();
    }
}
