/*
 * Rebuilds positions from the ember journal in two passes over the same data. The first pass
 * collects trade corrections and busts newer than a start time into a map keyed by destination,
 * order and referenced trade event id. The second pass replays orders and trades through
 * OrderCorrectingProcessor. When a trade report matches a key, the processor drops it (bust) or
 * rewrites its figures from the correction before the position manager sees it. Matched entries
 * leave the shared map, so the first pass must finish before the second starts. Positions flagged
 * as corrected are then logged and published as snapshots.
 */
package lansaren.ember.tools.positionfix;

import com.typesafe.config.Config;

import lansaren.anvil.journal.JournalLoader;
import lansaren.anvil.journal.snapshot.JournalSnapshotSelector;
import lansaren.anvil.util.AsciiStringBuilder;
import lansaren.anvil.util.CharSequenceUtil;
import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.annotation.Timestamp;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.ember.app.EmberAppHelper;
import lansaren.ember.app.EmberConfig;
import lansaren.ember.journal.reader.EmberBinaryJournalReader;
import lansaren.ember.message.risk.ProjectionKey;
import lansaren.ember.message.trade.MutableOrderTradeReportEvent;
import lansaren.ember.message.trade.OrderCancelEvent;
import lansaren.ember.message.trade.OrderCancelRejectEvent;
import lansaren.ember.message.trade.OrderCancelRequest;
import lansaren.ember.message.trade.OrderMassCancelRequest;
import lansaren.ember.message.trade.OrderMassStatusRequest;
import lansaren.ember.message.trade.OrderNewRequest;
import lansaren.ember.message.trade.OrderRejectEvent;
import lansaren.ember.message.trade.OrderReplaceEvent;
import lansaren.ember.message.trade.OrderReplaceRejectEvent;
import lansaren.ember.message.trade.OrderReplaceRequest;
import lansaren.ember.message.trade.OrderStatusRequest;
import lansaren.ember.message.trade.OrderTradeCancelEvent;
import lansaren.ember.message.trade.OrderTradeCorrectEvent;
import lansaren.ember.message.trade.OrderTradeEvent;
import lansaren.ember.message.trade.OrderTradeReportEvent;
import lansaren.ember.message.trade.TradeApiMessage;
import lansaren.ember.message.trade.oms.PositionSnapshot;
import lansaren.ember.sample.SampleSupportTools;
import lansaren.ember.service.NoOpOrderMessageHandler;
import lansaren.ember.service.OrderEventHandler;
import lansaren.ember.service.OrderMessageDispatcher;
import lansaren.ember.service.data.Order;
import lansaren.ember.service.engine.EngineSecurityMetadataService;
import lansaren.ember.service.oms.position.ConstProjectionPath;
import lansaren.ember.service.oms.position.Projection;
import lansaren.ember.service.op.EnrichedOrder;
import lansaren.ember.service.op.EnrichingOrderProcessor;
import lansaren.gflog.Log;
import lansaren.gflog.LogEntry;
import lansaren.gflog.LogFactory;
import lansaren.gflog.LogLevel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

/**
 * <p>Replays the ember journal applying later trade corrections and busts to the original trades,
 * and publishes position snapshots for the affected positions</p>
 */
@SuppressWarnings("ALL")
public class PositionFixer extends SampleSupportTools {
    private static final Log LOG = LogFactory.getLog(PositionFixer.class);

    /**
     * Read from a JVM system property; when true, both passes start from the earliest journal
     * snapshot instead of the latest, and both use the same choice.
     */
    private static final boolean    USE_EARLIEST_SNAPSHOT =
            Boolean.getBoolean("burst.processor.use.earliest.snapshot");


    /**
     * Optional command line argument: number of days to look back for corrections and busts (default 7)
     */
    public static void main(String[] args) throws InterruptedException {
        // The first argument must parse as an int or Integer.parseInt throws; with no arguments
        // the window is 7 days.
        int numberOfDaysAgo = args.length > 0 ? Integer.parseInt(args[0]) : 7;

        Config config = EmberConfig.load(true, true);

        EngineSecurityMetadataService smp = EmberAppHelper.createSmdWithoutPrices(config, "Trade Bust Processor");

        // The collection pass runs to completion first, because a correction appears in the
        // journal after the trade it changes, and the replay needs it in hand when that trade
        // comes by.
        Map<String, OrderTradeEvent> correctionsAndBusts = loadCorrectionsAndBusts(config, calculateStartTime(numberOfDaysAgo));
        SimplifiedPositionManager positions = reprocessTrades(config, smp, correctionsAndBusts);

        appendPositionSnapshots(config, positions);
    }

    private static void appendPositionSnapshots(Config config, SimplifiedPositionManager positions) throws InterruptedException {
        // Only positions the manager flagged as corrected are published; untouched positions keep
        // whatever state they already have.
        List<SimplifiedPosition> positionsNeedingSnapshot = new ArrayList<>();

        positions.forEach((position) -> {
            if (position.isCorrected())
                positionsNeedingSnapshot.add(position);
        });

        LOG.info("Tool found that %s positions out of %s will require correction")
                .with(positionsNeedingSnapshot.size())
                .with(positions.size());

        if (positionsNeedingSnapshot.size() > 0) {
            // Header columns come from the first position's projection, so the header fits every
            // row only while all positions share one projection.
            logHeader(positionsNeedingSnapshot.get(0));
            positionsNeedingSnapshot.forEach(PositionFixer::log);

            // The callback writes one snapshot per flagged position, in list order, into the
            // publication it is given.
            sendRequest((publication) -> {
                for (SimplifiedPosition request : positionsNeedingSnapshot) {
                    publication.onPositionSnapshot(request.toPositionSnapshot());
                }
            }, config, System.out::println);
        } else
            LOG.warn("No positions build after processing the journal");
    }

    /**
     * Builds the map of corrections and busts newer than startTime; every other journal message is
     * ignored here.
     */
    private static Map<String, OrderTradeEvent> loadCorrectionsAndBusts(Config config, @Timestamp long startTime) {
        Map<String, OrderTradeEvent> result = new HashMap<>();

        Consumer<Object> consumer = o -> {
            if (o instanceof OrderTradeCorrectEvent) {
                OrderTradeCorrectEvent event = (OrderTradeCorrectEvent) o;
                observeCorrectionOrBust(event, startTime, event.getReferenceEventId(), result);
            } else if (o instanceof OrderTradeCancelEvent) {
                OrderTradeCancelEvent event = (OrderTradeCancelEvent) o;
                observeCorrectionOrBust(event, startTime, event.getReferenceEventId(), result);
            }
        };

        try (JournalLoader loader =
                     EmberAppHelper.createJournalLoader(config,
                             USE_EARLIEST_SNAPSHOT ? JournalSnapshotSelector.earliest() : JournalSnapshotSelector.latest())) {
            EmberBinaryJournalReader reader = new EmberBinaryJournalReader(loader);

            // read returns false once the journal is exhausted; all work happens in the consumer,
            // so the loop body is empty.
            while (reader.read(consumer)) {}
        }

        LOG.info("Collected %s corrections and busts that appear after %s")
                .with(result.size())
                .withTimestamp(startTime);

        return result;
    }

    private static void observeCorrectionOrBust(OrderTradeEvent event, @Timestamp long startTime,
                                                CharSequence referenceEventId, Map<String, OrderTradeEvent> result)
    {
        // Without a reference id the event cannot be tied to the trade it changes, so it is logged
        // and dropped.
        if (CharSequenceUtil.isEmptyOrNull(referenceEventId)) {
            LOG.warn("Skipping correction/bust event without reference ID: %s,%s,%s")
                    .with(event.getDestinationId())
                    .with(event.getOrderId())
                    .with(event.getEventId());
            return;
        }

        // Either timestamp strictly after startTime qualifies; an event stamped exactly at
        // startTime is excluded. A later event with the same key overwrites an earlier one, so
        // only the last correction or bust for a trade is applied.
        if ( ( event.hasTimestamp() && event.getTimestamp() > startTime )
                || ( event.hasOriginalTimestamp() && event.getOriginalTimestamp() > startTime ) ) {
            // A copy is stored because the map keeps the event after the consumer returns.
            result.put(getCompositeKey(event.getDestinationId(), event.getOrderId(), referenceEventId), event.copy());
        }
    }

    /**
     * Second pass: rebuilds positions with corrections and busts applied to the original trade
     * reports. Entries are removed from correctionsAndBusts as they are matched.
     */
    private static SimplifiedPositionManager reprocessTrades(Config config, EngineSecurityMetadataService smp,
                                                             Map<String, OrderTradeEvent> correctionsAndBusts)
    {
        // The processor receives the same map instance and removes entries from it as it matches
        // them.
        OrderCorrectingProcessor processor =
                new OrderCorrectingProcessor(config, smp, correctionsAndBusts);
        OrderMessageDispatcher dispatcher = new OrderMessageDispatcher(processor);

        // Trade API messages go through the dispatcher to the processor's typed handlers; position
        // snapshots bypass it and go straight to the position manager.
        Consumer<Object> consumer = o -> {
            if (o instanceof TradeApiMessage)
                dispatcher.dispatch((TradeApiMessage)o);
            else if (o instanceof PositionSnapshot)
                processor.onPositionSnapshot((PositionSnapshot)o);
        };

        try (JournalLoader loader =
                     EmberAppHelper.createJournalLoader(config,
                             USE_EARLIEST_SNAPSHOT ? JournalSnapshotSelector.earliest() : JournalSnapshotSelector.latest())) {
            EmberBinaryJournalReader reader = new EmberBinaryJournalReader(loader);

            while (reader.read(consumer)) {}
        }

        // Any entry left here never met a trade report with a matching key during the replay, so
        // its correction was not applied.
        if (!correctionsAndBusts.isEmpty())
            LOG.error("Some %s corrections/busts remain unprocessed!").with(correctionsAndBusts.size());

        return processor.positionManager;
    }

    private static final class TraderSymbolProjection implements ProjectionPathFunction {
        /**
         * A path built by Trader then Symbol, the same key order used by getProjectionPathString.
         */
        private static final Projection PROJECTION = new Projection(ProjectionKey.Trader, ProjectionKey.Symbol);

        /**
         * Reused for every call, so the CharSequence returned by getProjectionPathString is
         * overwritten by the next call and must be consumed first.
         */
        private final AsciiStringBuilder buffer = new AsciiStringBuilder();

        @Override
        public CharSequence getProjectionPathString(Order order) {
            // For trader T1 and symbol ABC this yields "Trader[T1]/Symbol[ABC]"; a missing value
            // prints as NULL.
            return buffer.clear()
                    .append(ProjectionKey.Trader.name()).append('[').append(checkNull(order.getTrader())).append(']')
                    .append('/')
                    .append(ProjectionKey.Symbol.name()).append('[').append(checkNull(order.getSymbol())).append(']');
        }

        private CharSequence checkNull(CharSequence value) {
            return value == null ? "NULL": value;
        }

        @Override
        public ConstProjectionPath getProjectionPath(Order order) {
            return new ConstProjectionPath(PROJECTION,
                    nullableString(order.getTrader()),
                    nullableString(order.getSymbol())
            );

        }
    }

    private static final class SourceModulePortfolioSymbolProjection implements ProjectionPathFunction {
        /**
         * Four-level key Source/ModuleKey/PortfolioKey/Symbol; this is the projection the position
         * manager is built with.
         */
        private static final Projection PROJECTION = new Projection(ProjectionKey.Source, ProjectionKey.ModuleKey,
                ProjectionKey.PortfolioKey, ProjectionKey.Symbol);

        private final AsciiStringBuilder buffer = new AsciiStringBuilder();

        @Override
        public CharSequence getProjectionPathString(Order order) {
            return buffer.clear()
                    .append(ProjectionKey.Source.name()).append('[').appendAlphanumeric(order.getSourceId()).append(']')
                    .append('/')
                    .append(ProjectionKey.ModuleKey.name()).append('[').append(checkNull(order.getModuleKey())).append(']')
                    .append('/')
                    .append(ProjectionKey.PortfolioKey.name()).append('[').append(checkNull(order.getPortfolioKey())).append(']')
                    .append('/')
                    .append(ProjectionKey.Symbol.name()).append('[').append(checkNull(order.getSymbol())).append(']');
        }

        @Override
        public ConstProjectionPath getProjectionPath(Order order) {
            // The source id is an alphanumeric-encoded long, decoded to text here, while the
            // string form appends it directly through appendAlphanumeric.
            return new ConstProjectionPath(PROJECTION,
                    AlphanumericCodec.decode(order.getSourceId()),
                    nullableString(order.getModuleKey()),
                    nullableString(order.getPortfolioKey()),
                    nullableString(order.getSymbol())
            );

        }
    }

    /**
     * Keeps order state through the enriching base class and forwards events to the position
     * manager only when the base class accepts them. It rewrites matched trade reports on the way
     * in. Requests other than new orders change nothing here.
     */
    private static class OrderCorrectingProcessor extends EnrichingOrderProcessor<EnrichedOrder> {
        private final MutableOrderTradeReportEvent mutableTrade = new MutableOrderTradeReportEvent();

        private final SimplifiedPositionManager positionManager;
        private final Map<String, OrderTradeEvent> futureEvents;

        OrderCorrectingProcessor(Config config, EngineSecurityMetadataService smp,
                                 Map<String, OrderTradeEvent> futureEvents)
        {
            // The no-op handler means the replay emits nothing downstream; only in-memory order
            // and position state is built.
            super(NoOpOrderMessageHandler.INSTANCE, EnrichedOrder::new, EmberAppHelper.createOrderRouter(config),
                    EmberAppHelper.createOrderCacheSettings(config));

            positionManager = new SimplifiedPositionManager(smp, new SourceModulePortfolioSymbolProjection());

            this.futureEvents = futureEvents;
        }

        @Override
        protected void handleNewOrderRequest(OrderNewRequest request, EnrichedOrder order) {
            // Registers the order with the position manager so later events for it can be
            // attributed to a position.
            positionManager.onNewOrderRequest(order);
        }

        @Override
        protected void handleCancelOrderRequest(OrderCancelRequest request, EnrichedOrder order) {}

        @Override
        protected void handleReplaceOrderRequest(OrderReplaceRequest request, EnrichedOrder order) {}

        @Override
        protected void handleOrderStatusRequest(@Nullable EnrichedOrder order, OrderStatusRequest request) {}

        public void onMassCancelOrderRequest(OrderMassCancelRequest request) {}

        public void onMassOrderStatusRequest(OrderMassStatusRequest request) {}


        @Override
        public boolean onTradeCancel(EnrichedOrder order, OrderTradeCancelEvent event) {
            // Busts are applied to the original trade report in onTradeReport
            return false;
        }

        @Override
        public boolean onTradeCorrect(EnrichedOrder order, OrderTradeCorrectEvent event) {
            // Corrections are applied to the original trade report in onTradeReport
            return false;
        }

        @Override
        public boolean onTradeReport(EnrichedOrder order, OrderTradeReportEvent event) {
            // The key uses the report's own event id, which mirrors the reference id used in the
            // first pass. Removing the entry makes each correction apply once and leaves unmatched
            // ones visible afterwards.
            OrderTradeEvent futureEvent =
                    futureEvents.remove(getCompositeKey(event.getDestinationId(), event.getOrderId(), event.getEventId()));

            if (futureEvent != null) {
                // Flagged for both busts and corrections, so busted trades also lead to a
                // republished position.
                positionManager.markCorrected(order);

                if (futureEvent instanceof OrderTradeCancelEvent) {
                    // Returning false skips the base class and the position update, so a busted
                    // trade never counts toward the position.
                    return false;
                } else if (futureEvent instanceof OrderTradeCorrectEvent) {
                    OrderTradeCorrectEvent futureCorrection = (OrderTradeCorrectEvent)futureEvent;

                    // Starting from a copy of the original report keeps its ids, side and other
                    // fields. Only the six figures below are replaced with the correction's
                    // values.
                    mutableTrade.reuse();
                    mutableTrade.copyFrom(event);

                    mutableTrade.setTradeQuantity(futureCorrection.getTradeQuantity());
                    mutableTrade.setTradePrice(futureCorrection.getTradePrice());
                    mutableTrade.setCumulativeQuantity(futureCorrection.getCumulativeQuantity());
                    mutableTrade.setAveragePrice(futureCorrection.getAveragePrice());
                    mutableTrade.setCommission(futureCorrection.getCommission());
                    mutableTrade.setCommissionCurrency(futureCorrection.getCommissionCurrency());

                    // From here on, both the base class and the position manager see the corrected
                    // trade instead of the journaled one.
                    event = mutableTrade;
                } else
                    throw new IllegalStateException();
            }

            // The position changes only when the base class accepts the trade; a rejected report
            // leaves it untouched.
            boolean result = super.onTradeReport(order, event);
            if (result)
                positionManager.onOrderEvent(order, event);
            return result;
        }

        @Override
        public boolean onOrderReject(EnrichedOrder order, OrderRejectEvent event) {
            boolean result = super.onOrderReject(order, event);
            if (result)
                positionManager.onOrderEvent(order, event);
            return result;
        }

        @Override
        public boolean onOrderCancel(EnrichedOrder order, OrderCancelEvent event) {
            boolean result = super.onOrderCancel(order, event);
            if (result)
                positionManager.onOrderEvent(order, event);
            return result;
        }

        @Override
        public boolean onOrderCancelReject(EnrichedOrder order, OrderCancelRejectEvent event) {
            boolean result = super.onOrderCancelReject(order, event);
            if (result)
                positionManager.onOrderEvent(order, event);
            return result;
        }

        @Override
        public boolean onOrderReplace(EnrichedOrder order, OrderReplaceEvent event) {
            boolean result = super.onOrderReplace(order, event);
            if (result)
                positionManager.onOrderEvent(order, event);
            return result;
        }

        @Override
        public boolean onOrderReplaceReject(EnrichedOrder order, OrderReplaceRejectEvent event) {
            boolean result = super.onOrderReplaceReject(order, event);
            if (result)
                positionManager.onOrderEvent(order, event);

            return result;
        }

        void onPositionSnapshot(PositionSnapshot snapshot) {
            // Journaled snapshots reach the manager in journal order, interleaved with the orders
            // and trades around them.
            positionManager.onPositionSnapshot(snapshot);
        }

        /**
         * Every destination gets the no-op handler, so no event is routed anywhere during the
         * replay.
         */
        protected OrderEventHandler getEventService(long destinationId) {
            return NoOpOrderMessageHandler.INSTANCE;
        }
    }


    /**
     * Writes one comma-separated line: the projection key names, then the three value columns
     * printed by log.
     */
    private static void logHeader(SimplifiedPosition position) {
        Projection projection = position.getProjectionPath().getProjection();

        LogEntry log = LOG.log(LogLevel.INFO);

        for (int i = 0; i < projection.size(); i++) {
            if (i > 0)
                log = log.append(", ");

            log = log.append(projection.getProjectionKey(i));
        }

        log = log.append(", ActualSize");
        log = log.append(", AverageCost");
        log = log.append(", RealizedPnL");
        log.commit();
    }

    /**
     * Writes one row whose columns follow the header from logHeader: path values first, then size,
     * average cost and realized PnL.
     */
    private static void log(SimplifiedPosition position) {
        ConstProjectionPath path = position.getProjectionPath();

        LogEntry log = LOG.log(LogLevel.INFO);

        for (int i = 0; i < path.size(); i++) {
            if (i > 0)
                log = log.append(", ");

            log = log.append(path.getProjectionValue(i));
        }

        log = log.append(", ").appendDecimal64(position.getActualSize());
        log = log.append(", ").appendDecimal64(position.getAverageCost());
        log = log.append(", ").appendDecimal64(position.getRealizedPnL());
        log.commit();
    }

    /**
     * Callers pass the destination id as the first part; for SRC, O1 and E5 the key is
     * "SRC:O1:E5", built the same way in both passes.
     */
    private static String getCompositeKey(@Alphanumeric long orderSource, CharSequence orderId, CharSequence eventId) {
        return AlphanumericCodec.decode(orderSource) + ':' + orderId + ':' + eventId;
    }

    /**
     * Calendar subtracts calendar days in the default time zone, so 7 gives the same wall-clock
     * time a week ago, across month ends. The result is milliseconds since the epoch, compared
     * with event timestamps in the first pass.
     */
    private static long calculateStartTime(int numberOfDaysAgo) {
        Calendar c = Calendar.getInstance(TimeZone.getDefault());
        c.add(Calendar.DAY_OF_MONTH, -numberOfDaysAgo);
        return c.getTimeInMillis();
    }

    private static CharSequence checkNull(CharSequence value) {
        return value == null ? "NULL" : value;
    }

    /**
     * Unlike checkNull, this returns a String, so the path holds a String rather than the order's
     * own CharSequence object.
     */
    private static String nullableString(CharSequence value) {
        return value != null ? String.valueOf(value) : "NULL";
    }
}
