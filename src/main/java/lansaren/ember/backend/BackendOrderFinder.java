/*
 * Rebuilds order state by replaying the journal from its start into a new BackendOrderProcessor,
 * passing it only the messages whose (source id, order id) pair is in a candidate set. Each lookup
 * opens its own journal reader, filters messages in a lambda, and sends matches through an
 * OrderMessageDispatcher. It queries the processor only after the read finishes. The candidate set
 * grows during replay as replace requests, and for hierarchy lookups child new-requests, join it,
 * so a linked message matches only if its link came earlier in the journal. The time-range lookup
 * reads the journal twice: once to select orders, then to replay them.
 */
package lansaren.ember.backend;

import com.typesafe.config.Config;

import lansaren.anvil.util.CharSequenceUtil;
import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.ember.app.EmberAppHelper;
import lansaren.ember.app.EmberConfig;
import lansaren.ember.journal.reader.EmberBinaryJournalReader;
import lansaren.ember.message.trade.OrderEvent;
import lansaren.ember.message.trade.OrderNewRequest;
import lansaren.ember.message.trade.OrderReplaceRequest;
import lansaren.ember.message.trade.OrderRequest;
import lansaren.ember.message.trade.TradeApiMessage;
import lansaren.ember.message.trade.oms.OrderDiscardRequest;
import lansaren.ember.service.OrderMessageDispatcher;
import lansaren.ember.service.engine.EngineSecurityMetadataService;
import lansaren.ember.service.engine.router.OrderRouter;
import lansaren.ember.service.oms.cache.OrdersCacheSettings;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;
import lansaren.util.collections.CharSequenceSet;
import lansaren.util.collections.generated.LongEnumeration;
import lansaren.util.collections.generated.LongToObjectHashMap;

import java.time.Instant;
import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

public class BackendOrderFinder {

    private static final Log LOG = LogFactory.getLog(BackendOrderFinder.class);

    private final OrdersCacheSettings ordersCacheSettings;
    private final OrderRouter orderRouter;
    private final EngineSecurityMetadataService smp;
    /**
     * Loaded once in the constructor and reused for every journal reader this class opens.
     */
    private final Config config;

    public BackendOrderFinder(OrdersCacheSettings ordersCacheSettings, OrderRouter orderRouter,
                              EngineSecurityMetadataService smp)
    {
        this.ordersCacheSettings = ordersCacheSettings;
        this.orderRouter = orderRouter;
        this.smp = smp;
        this.config = EmberConfig.load();
    }

    public boolean find(@Nonnull CharSequence source, @Nonnull CharSequence orderId, @Nonnull Consumer<BackendOrder> consumer) {
        // The text source is encoded to its alphanumeric long form, and children are not included.
        return find(AlphanumericCodec.encode(source), orderId, consumer, false);
    }

    public boolean find(@Alphanumeric long sourceId, @Nonnull CharSequence orderId, @Nonnull Consumer<BackendOrder> consumer, boolean includeChildren) {
        // The set is keyed by source id, and each key maps to the order ids tracked under that
        // source.
        CompositeOrderIds orderIds = new CompositeOrderIds(); // set of candidates
        orderIds.add(sourceId, orderId);

        // A new processor on every call means each lookup replays the journal into empty state, so
        // earlier lookups leave nothing behind.
        BackendOrderProcessor processor = new BackendOrderProcessor(ordersCacheSettings, orderRouter, smp, null, null, null, null);
        OrderMessageDispatcher dispatcher = new OrderMessageDispatcher(processor);

        // try-with-resources closes the reader even if dispatching throws partway through the
        // journal.
        try (EmberBinaryJournalReader reader = EmberAppHelper.createObjectJournalReader(config, true)) {
            Consumer<Object> msgConsumer = o -> {
                if (o instanceof TradeApiMessage) {
                    if (o instanceof OrderEvent) {
                        OrderEvent event = (OrderEvent) o;
                        // Events are checked against the set by their destination id and order id,
                        // not by a source id.
                        if (orderIds.contains(event.getDestinationId(), event.getOrderId()))
                            dispatcher.dispatch(event);
                    } else if (o instanceof OrderRequest) {
                        OrderRequest request = (OrderRequest) o;
                        long requestSourceId = request.getSourceId();
                        CharSequence requestOrderId = request.getOrderId();
                        if (orderIds.contains(requestSourceId, requestOrderId))
                            dispatcher.dispatch(request);
                        else if (includeChildren && request instanceof OrderNewRequest) {
                            OrderNewRequest newRequest = (OrderNewRequest) request;
                            long parentSourceId = newRequest.getParentSourceId();
                            CharSequence parentOrderId = newRequest.getParentOrderId();
                            // A child joins the set only if its parent was already tracked.
                            // Grandchildren then match once their parent has been added, so the
                            // whole subtree is gathered in a single pass.
                            if (parentOrderId != null && orderIds.contains(parentSourceId, parentOrderId)) {
                                orderIds.add(requestSourceId, requestOrderId);
                                dispatcher.dispatch(request);
                            }
                        } else if (request instanceof OrderReplaceRequest &&
                                orderIds.contains(requestSourceId, ((OrderReplaceRequest) request).getOriginalOrderId()))
                        {
                            // The replacing id joins under the same source. For example, if A is
                            // replaced by B and B by C, B is added first and then C, so the whole
                            // chain is tracked.
                            orderIds.add(requestSourceId, requestOrderId);
                            dispatcher.dispatch(request);
                        }
                    } else if (o instanceof OrderDiscardRequest) {
                        // @TODO: implement discard
                    }
                }
            };

            while (reader.read(msgConsumer));
        }

        // The lookup uses the ids the caller passed in; null means the replay never built an order
        // for them, and false is returned.
        BackendOrder order = processor.find(sourceId, orderId);
        if (order != null) {
            consumer.accept(order);
            if (includeChildren) {
                // Children are reported only after the root order itself.
                iterateChildren(order, consumer);
            }
            return true;
        }

        return false;
    }

    /**
     * All direct children are delivered before recursing into them. For a root R with children A
     * and B, where A has child A1, the consumer receives R, A, B, A1, followed by any children of
     * B.
     */
    private void iterateChildren(BackendOrder order, Consumer<BackendOrder> consumer) {
        order.getChildren().forEach(consumer);
        order.getChildren().forEach(child -> iterateChildren(child, consumer));
    }

    /**
     * Collects every order that uses this order id under any source.
     */
    public void findAll(@Nonnull CharSequence orderId, @Nonnull Consumer<BackendOrder> consumer) {
        // Starts empty, because the sources are not known until requests carrying this order id
        // turn up.
        CompositeOrderIds orderIds = new CompositeOrderIds(); // set of candidates

        BackendOrderProcessor processor = new BackendOrderProcessor(ordersCacheSettings, orderRouter, smp, null, null, null, null);
        OrderMessageDispatcher dispatcher = new OrderMessageDispatcher(processor);

        try (EmberBinaryJournalReader reader = EmberAppHelper.createObjectJournalReader(config, true)) {
            Consumer<Object> msgConsumer = o -> {
                if (o instanceof TradeApiMessage) {
                    if (o instanceof OrderEvent) {
                        OrderEvent event = (OrderEvent) o;
                        if (orderIds.contains(event.getDestinationId(), event.getOrderId()))
                            dispatcher.dispatch(event);
                    } else if (o instanceof OrderRequest) {
                        OrderRequest request = (OrderRequest) o;
                        if (orderIds.contains(request.getSourceId(), request.getOrderId()))
                            dispatcher.dispatch(request);
                        else if (CharSequenceUtil.equals(request.getOrderId(), orderId)) {
                            orderIds.add(request.getSourceId(), request.getOrderId());
                            dispatcher.dispatch(request);
                        } else if (request instanceof OrderReplaceRequest &&
                                orderIds.contains(request.getSourceId(), ((OrderReplaceRequest) request).getOriginalOrderId()))
                        {
                            orderIds.add(request.getSourceId(), request.getOrderId());
                            dispatcher.dispatch(request);
                        }
                    } else if (o instanceof OrderDiscardRequest) {
                        // @TODO: implement discard
                    }
                }
            };

            while (reader.read(msgConsumer));
        }

        // The processor reports the orders it holds for this order id through the consumer.
        processor.find(orderId, consumer);
    }

    /**
     * A null from becomes 0 and a null to becomes Long.MAX_VALUE, so a null bound leaves that side
     * of the window open. A null destination list accepts every destination.
     */
    private CompositeOrderIds selectOrders(List<Long> destinationIds, Instant from, Instant to) {

        long fromMs = from == null ? 0L : from.toEpochMilli();
        long toMs = to == null ? Long.MAX_VALUE : to.toEpochMilli();
        // This is a one-element array so the lambda can set a flag that the read loop then checks.
        final boolean[] done = {false};
        CompositeOrderIds orderIds = new CompositeOrderIds(); // set of candidates

        try (EmberBinaryJournalReader reader = EmberAppHelper.createObjectJournalReader(config, true)) {
            Consumer<Object> msgConsumer = o -> {
                if (o instanceof TradeApiMessage) {
                    long timestampMs = ((TradeApiMessage) o).getTimestamp();
                    // The first trade message later than toMs stops the read, and messages after
                    // it are not examined.
                    if (timestampMs > toMs)
                        done[0] = true;
                    else if (timestampMs >= fromMs && o instanceof OrderNewRequest) {
                        OrderNewRequest request = (OrderNewRequest)o;
                        // The list holds Long, so the long destination id is boxed before contains
                        // compares it. The pair added is keyed by the request's source id.
                        if (destinationIds == null || destinationIds.contains(request.getDestinationId()))
                            orderIds.add(request.getSourceId(), request.getOrderId());
                    }
                }
            };

            while (!done[0] && reader.read(msgConsumer));
        }
        // Logs one line for each source, with the selected order ids for that source.
        LOG.info().append("Selected from ").append(from).append(" to ").append(to).append(":\n").append(orderIds).commit();
        return orderIds;
    }

    /**
     * Replays the orders selected in the window. Their later messages are still applied, because
     * this pass has no upper time bound.
     */
    public void findAll(List<Long> destinationIds, Instant from, Instant to, @Nonnull Consumer<BackendOrder> consumer) {

        CompositeOrderIds orderIds = selectOrders(destinationIds, from, to);

        // size() counts the selected orders; fewer than 16 are raised to 16.
        int initialSize = orderIds.size();
        if (initialSize < 16)
            initialSize = 16;

        // The cache is sized from the selection. For example, 10 selected orders are raised to 16
        // and give create(32, 32, 16, 16), while 100 give create(200, 200, 100, 16).
        OrdersCacheSettings cacheSettings = OrdersCacheSettings.create(initialSize * 2, initialSize * 2,
                initialSize, 16);
        long fromMs = from == null ? 0L : from.toEpochMilli();
        BackendOrderProcessor processor = new BackendOrderProcessor(cacheSettings, orderRouter, smp, null, null, null, null);
        OrderMessageDispatcher dispatcher = new OrderMessageDispatcher(processor);

        try (EmberBinaryJournalReader reader = EmberAppHelper.createObjectJournalReader(config, true)) {
            Consumer<Object> msgConsumer = o -> {
                // Messages before the window are skipped, so orders that began before from were
                // never selected and are not replayed.
                if (o instanceof TradeApiMessage && ((TradeApiMessage) o).getTimestamp() >= fromMs) {
                    if (o instanceof OrderEvent) {
                        OrderEvent event = (OrderEvent) o;
                        if (orderIds.contains(event.getDestinationId(), event.getOrderId()))
                            dispatcher.dispatch(event);
                    } else if (o instanceof OrderRequest) {
                        OrderRequest request = (OrderRequest) o;
                        if (orderIds.contains(request.getSourceId(), request.getOrderId()))
                            dispatcher.dispatch(request);
                        else if (request instanceof OrderReplaceRequest &&
                                orderIds.contains(request.getSourceId(), ((OrderReplaceRequest) request).getOriginalOrderId()))
                        {
                            // Replacing ids join during replay, so findOrders later reports
                            // replacement orders as well as the originally selected ones.
                            orderIds.add(request.getSourceId(), request.getOrderId());
                            dispatcher.dispatch(request);
                        }
                    } else if (o instanceof OrderDiscardRequest) {
                        // @TODO: implement discard
                    }
                }
            };

            while (reader.read(msgConsumer));
        }

        // Looks up each tracked pair, replacements included, and skips any pair the processor
        // holds no order for.
        orderIds.findOrders(processor, consumer);
    }

    public boolean iterateOrderHierarchy(@Nonnull CharSequence rootSource, @Nonnull CharSequence rootOrderId,
                                         @Nonnull Consumer<BackendOrder> consumer)
    {
        // The same as find with children included. The root comes first, then its descendants
        // level by level, as iterateChildren orders them.
        return find(AlphanumericCodec.encode(rootSource), rootOrderId, consumer, true);
    }

    /**
     * A set of (source id, order id) pairs, stored as a map from each source id to the set of
     * order ids under it.
     */
    private static class CompositeOrderIds {

        private final LongToObjectHashMap<CharSequenceSet> compositeOrderIds;
        /**
         * The number of distinct pairs. It changes only when an add actually inserts a new pair.
         */
        private int size;

        public CompositeOrderIds() {
            this.compositeOrderIds = new LongToObjectHashMap<>();
        }

        public int size() {
            return size;
        }

        public boolean add(@Alphanumeric long sourceId, CharSequence orderId) {
            // A source not yet in the map comes back as the null default.
            CharSequenceSet orderIds = compositeOrderIds.get(sourceId, null);
            if (orderIds == null) {
                orderIds = new CharSequenceSet();
                orderIds.add(String.valueOf(orderId)); // store an immutable copy
                compositeOrderIds.put(sourceId, orderIds);
                size++;
                return true;
            } else if (orderIds.addCharSequence(orderId)) {
                size++;
                return true;
            }
            return false;
        }

        public boolean contains(@Alphanumeric long sourceId, CharSequence orderId) {
            CharSequenceSet orderIds = compositeOrderIds.get(sourceId, null);
            // Unknown sources and unknown ids both give false.
            return orderIds != null &&  orderIds.containsCharSequence(orderId);
        }

        @Override
        public String toString() {
            StringBuilder buff = new StringBuilder();
            LongEnumeration keys = compositeOrderIds.keys();
            while (keys.hasMoreElements()) {
                long key = keys.nextLongElement();
                // Each key is decoded back to its text form for the log output.
                buff.append(AlphanumericCodec.decode(key)).append(":").append(compositeOrderIds.get(key, null)).append("\n");
            }
            return buff.toString();
        }

        public void findOrders(BackendOrderProcessor processor, Consumer<BackendOrder> consumer) {
            LongEnumeration sourceIds = compositeOrderIds.keys();
            while (sourceIds.hasMoreElements()) {
                long sourceId = sourceIds.nextLongElement();
                CharSequenceSet ids = compositeOrderIds.get(sourceId, null);
                for (CharSequence orderId : ids) {
                    // Ids with no built order in the processor come back null and are skipped
                    // silently.
                    BackendOrder order = processor.find(sourceId, orderId);
                    if (order != null)
                        consumer.accept(order);
                }
            }
        }
    }
}
