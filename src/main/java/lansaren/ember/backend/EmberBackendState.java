/*
 * Keeps a local, queryable copy of order, risk, position, instrument, kill-switch and session
 * state, and sends operator commands out over a message bus. The constructor builds the parts from
 * the config and tick database: the security metadata service with its pricing service, an
 * optional position observer and risk manager, the order processor behind a dispatcher, a bus
 * publication, the journal loader and an order finder. The journal loader feeds each message into
 * dispatchMessage, which routes it to the processor, the metadata service or local halt and
 * session state. Command methods only publish requests, so local state changes only when messages
 * reach dispatchMessage. Processor access is serialized by locking the processor, session states
 * by locking their map, and listeners are called on the dispatching thread.
 */
package lansaren.ember.backend;

import com.epam.deltix.dfp.Decimal64Utils;
import com.typesafe.config.Config;

import lansaren.anvil.message.NodeStatusEvent;
import lansaren.anvil.util.CharSequenceUtil;
import lansaren.anvil.util.CloseHelper;
import lansaren.anvil.util.Disposable;
import lansaren.anvil.util.Formatting;
import lansaren.anvil.util.OpenHelper;
import lansaren.anvil.util.Ref;
import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.clock.SystemEpochClock;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.ember.Util;
import lansaren.ember.app.EmberAppHelper;
import lansaren.ember.app.EmberConfig;
import lansaren.ember.app.RiskPositionManagerFactory;
import lansaren.ember.app.ThreadFactories;
import lansaren.ember.bus.MessageBusFactory;
import lansaren.ember.bus.client.api.MessageBus;
import lansaren.ember.bus.client.api.Publication;
import lansaren.ember.bus.client.api.PublicationException;
import lansaren.ember.message.risk.KillSwitchAction;
import lansaren.ember.message.risk.KillSwitchEvent;
import lansaren.ember.message.risk.KillSwitchRequest;
import lansaren.ember.message.risk.MutableKillSwitchRequest;
import lansaren.ember.message.risk.RiskUpdateRequest;
import lansaren.ember.message.risk.RiskUpdateResponse;
import lansaren.ember.message.service.ServiceKillSwitchRequest;
import lansaren.ember.message.smd.BondUpdate;
import lansaren.ember.message.smd.CurrencyUpdate;
import lansaren.ember.message.smd.CustomInstrumentUpdate;
import lansaren.ember.message.smd.EquityUpdate;
import lansaren.ember.message.smd.EtfUpdate;
import lansaren.ember.message.smd.FutureUpdate;
import lansaren.ember.message.smd.IndexUpdate;
import lansaren.ember.message.smd.InstrumentUpdate;
import lansaren.ember.message.smd.OptionUpdate;
import lansaren.ember.message.smd.SyntheticUpdate;
import lansaren.ember.message.trade.MassCancelType;
import lansaren.ember.message.trade.MutableOrderCancelRequest;
import lansaren.ember.message.trade.MutableOrderMassCancelRequest;
import lansaren.ember.message.trade.MutableOrderNewRequest;
import lansaren.ember.message.trade.MutableOrderReplaceRequest;
import lansaren.ember.message.trade.MutableSessionStatusEvent;
import lansaren.ember.message.trade.OrderFlags;
import lansaren.ember.message.trade.OrderType;
import lansaren.ember.message.trade.SessionStatusEvent;
import lansaren.ember.message.trade.TradeApiMessage;
import lansaren.ember.message.trade.oms.MutableOrderDiscardRequest;
import lansaren.ember.message.trade.oms.MutablePositionSnapshot;
import lansaren.ember.message.trade.oms.PositionResetRequest;
import lansaren.ember.message.trade.oms.PositionSnapshot;
import lansaren.ember.service.InstrumentSnapshot;
import lansaren.ember.service.data.Order;
import lansaren.ember.service.engine.EngineSecurityMetadataService;
import lansaren.ember.service.engine.router.OrderRouter;
import lansaren.ember.service.oms.cache.OrdersCacheSettings;
import lansaren.ember.service.oms.position.PositionManager;
import lansaren.ember.service.oms.position.Projection;
import lansaren.ember.service.oms.position.observer.PositionObserver;
import lansaren.ember.service.oms.risk.RiskManager;
import lansaren.ember.service.oms.risk.api.DummyRiskManagerContext;
import lansaren.ember.service.oms.risk.api.RiskManagerContext;
import lansaren.ember.service.oms.risk.api.RiskTableDefinition;
import lansaren.ember.service.op.SecurityMetadataProvider;
import lansaren.ember.service.price.api.PricingService;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;
import lansaren.qsrv.hf.tickdb.pub.DXTickDB;
import lansaren.util.collections.generated.LongToObjectHashMap;

import java.security.Principal;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

/**
 * Implements EmberBackend. open must be called before journal messages flow, and close releases
 * the loader, pricing service, publication and bus.
 */
public class EmberBackendState implements EmberBackend {

    private static final Log LOG = LogFactory.getLog(EmberBackend.class);
    private static final Log RISK_LOGGER = LogFactory.getLog("lansaren.ember.risk");

    /**
     * Seed for generated request ids, starting at the current epoch milliseconds times one
     * million. The product stays within long range while the millisecond value is below about
     * 9.2e12, and getAndIncrement makes ids unique within one instance.
     */
    private final AtomicLong                            id = new AtomicLong(System.currentTimeMillis() * 1_000_000);
    /**
     * Passed to the processor as its order-state listener. dispatchMessage calls its fire() after
     * leaving the processor lock, so fireOrderStateChanged runs without holding that lock.
     */
    private final CapturingListener orderStateListener = new CapturingListener(this::fireOrderStateChanged);
    private final ServiceObserver                       serviceObserver = new ServiceObserver();

    private final BackendJournalLoader                  journalLoader;
    private final BackendOrderProcessor                 processor;
    private final OrderMessageDispatcher                dispatcher;
    private final EngineSecurityMetadataService smp;
    private final PositionObserver                      positionObserver;
    private final PositionManager                       positionManager;
    private final RiskTableObserver                     riskObserver;
    private final BackendOrderFinder                    orderFinder;
    private final MessageBus                            bus;
    private final Publication                           publication;
    private final PricingService pricingService;

    /**
     * Copy-on-write, so each fire* loop iterates a snapshot; adding or removing a listener during
     * a callback does not affect the loop in progress.
     */
    private final CopyOnWriteArrayList<EventsListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Latest session status per alphanumeric-encoded source id. All access synchronizes on this
     * map, and a NodeStatusEvent empties it.
     */
    private final LongToObjectHashMap<MutableSessionStatusEvent>      sessionStates = new LongToObjectHashMap<>();
    /**
     * Null means no system-wide halt. It is written by the dispatch path and read from any thread,
     * hence volatile.
     */
    private volatile String                             systemTradingHaltReason;

    /**
     * Construction order matters: the metadata service comes first because the pricing service is
     * taken from it, the position observer is built before the risk manager that receives it, and
     * the processor needs the risk manager and risk observer. The journal loader captures
     * dispatchMessage and onJournalLoaded, which use fields assigned before it.
     */
    public EmberBackendState(Config config, DXTickDB timebase)
    {
        List<RiskTableDefinition> riskDefinitions = RiskPositionManagerFactory.createRiskTableDefinitions(config, null);
        List<Projection> positionProjections = RiskPositionManagerFactory.createPositionProjections(config, null);

        List<Projection> posCounterProjections = RiskPositionManagerFactory.createPositionsCounterProjections(config, null);

        // The same pricing service is shared by the metadata service, the risk context, open and
        // close.
        this.smp = createSMD(timebase, config);
        this.pricingService = smp.getPricingService();

        OrderRouter orderRouter = EmberAppHelper.createOrderRouter(config);
        OrdersCacheSettings ordersCacheSettings = EmberAppHelper.createOrderCacheSettings(config);

        // Null when the config defines no position projections; getPositionObserver can then
        // return null and onJournalLoaded skips activation.
        this.positionObserver = positionProjections.isEmpty() ? null : new PositionObserver(positionProjections, posCounterProjections, false);

        RiskManagerContext riskContext = new BackendRiskManagerContext(pricingService, smp);

        // With no risk table definitions there is no risk manager, so positionManager and
        // riskObserver are null and the processor receives nulls.
        RiskManager riskManager = riskDefinitions.isEmpty() ?
            null :
            RiskPositionManagerFactory.create(
                config, null,
                riskContext, // context
                positionObserver // observer
            );

        // The risk manager doubles as the position manager that onJournalLoaded hands to the
        // position observer.
        this.positionManager = riskManager;
        this.riskObserver = riskManager == null ? null :
            new RiskTableObserver(riskDefinitions, riskManager);

        this.processor = new BackendOrderProcessor(ordersCacheSettings, orderRouter, smp, riskManager, riskObserver, orderStateListener,
                EmberAppHelper.createDmaDestinationSet(config));

        this.dispatcher = new OrderMessageDispatcher(processor);

        this.bus = MessageBusFactory.create(config);
        // Every outgoing command in this class goes through this single publication.
        this.publication = bus.addPublication(0L);
        // The loader gets dispatchMessage as its per-message sink and onJournalLoaded as its
        // completion callback.
        this.journalLoader = new BackendJournalLoader(config, this::dispatchMessage, this::onJournalLoaded);
        this.orderFinder = new BackendOrderFinder(ordersCacheSettings, orderRouter, smp);

        // Called only after the processor and risk observer are wired, so initialization sees the
        // complete setup.
        if (riskManager != null)
            riskManager.onInit();
    }

    /**
     * Extends the dummy risk context, built from the pricing service, by also exposing the
     * security metadata provider to the risk manager.
     */
    private static final class BackendRiskManagerContext extends DummyRiskManagerContext {
        private final SecurityMetadataProvider smp;

        private BackendRiskManagerContext(PricingService ps, SecurityMetadataProvider smp) {
            super(ps);
            this.smp = smp;
        }

        public SecurityMetadataProvider getSecurityMetadataProvider() {
            return smp;
        }
    }

    public EngineSecurityMetadataService getSecurityMetadataService() {
        return this.smp;
    }

    @Override
    public RiskTableObserver getRiskObserver() {
        return riskObserver;
    }

    @Override
    public PositionObserver getPositionObserver() {
        return positionObserver;
    }

    @Override
    public ServiceObserver getServiceObserver() {
        return serviceObserver;
    }

    /**
     * Opens only the journal loader and pricing service; the bus and publication already exist
     * from the constructor.
     */
    @Override
    public void open()
    {
        OpenHelper.open(new Disposable[]{
            journalLoader,
            pricingService
        });
    }

    /**
     * Closes in the listed order: the journal loader first, then pricing, then the publication
     * before the bus it was added to.
     */
    @Override
    public void close()
    {
        CloseHelper.close(new AutoCloseable[]{
            journalLoader,
            pricingService,
            publication,
            bus
        });
    }

    /**
     * Activates the position observer with the risk manager. When projections exist but no risk
     * definitions do, positionManager is null at this point.
     */
    private void onJournalLoaded() {
        if (this.positionObserver != null)
            this.positionObserver.activate(positionManager);
    }

    /**
     * The first matching instanceof branch wins. Messages that change processor or metadata state
     * run under the processor lock, the same lock held by the iterate and projection-halt queries,
     * so readers never see a partly applied message. Kill-switch, session, node and service
     * kill-switch messages are not locked here, and messages of other types are ignored.
     */
    private void dispatchMessage(Object message) {
        if (message instanceof TradeApiMessage) {
            synchronized (processor) {
                dispatcher.dispatch((TradeApiMessage) message);
            }
            // Fires captured order changes after the lock is released, so listener callbacks do
            // not block queries that need the processor.
            orderStateListener.fire();
        } else if (message instanceof RiskUpdateRequest) {
            synchronized (processor) {
                processor.onRiskUpdateRequest((RiskUpdateRequest) message);
            }
        } else if (message instanceof RiskUpdateResponse) {
            synchronized (processor) {
                processor.onRiskUpdateResponse((RiskUpdateResponse) message);
            }
        } else if (message instanceof PositionSnapshot) {
            synchronized (processor) {
                processor.onPositionSnapshot((PositionSnapshot) message);
            }
        } else if (message instanceof PositionResetRequest) {
            synchronized (processor) {
                processor.onPositionReset((PositionResetRequest) message);
            }
        } else if (message instanceof InstrumentUpdate) {
            synchronized (processor) {
                dispatchInstrumentUpdate((InstrumentUpdate) message);
            }
        } else if (message instanceof KillSwitchRequest) {
            // Requests and events with a null or empty projection path both change the system-wide
            // halt state; only events are also passed to listeners.
            handleKillSwitch((KillSwitchRequest) message);
        } else if (message instanceof KillSwitchEvent) {
            handleKillSwitch((KillSwitchEvent) message);
        } else if (message instanceof SessionStatusEvent) {
            handleSessionStatusEvent((SessionStatusEvent) message);
        } else if (message instanceof NodeStatusEvent) {
            handleNodeStatusEvent();
        } else if (message instanceof ServiceKillSwitchRequest) {
            serviceObserver.onServiceKillSwitchRequest((ServiceKillSwitchRequest) message);
        }
    }

    /**
     * A null or empty projection path means a system-wide kill switch, handled locally through
     * systemTradingHaltReason. Any other path is a projection-level switch for the processor.
     */
    private void handleKillSwitch(KillSwitchRequest msg) {
        if (CharSequenceUtil.isEmptyOrNull(msg.getProjectionPath())) {
            handleSystemKillSwitch(msg.getAction(), msg.getReason());
        } else {
            synchronized (processor) {
                processor.onKillSwitchRequest(msg);
            }
        }
    }

    private void handleKillSwitch(KillSwitchEvent msg) {
        if (CharSequenceUtil.isEmptyOrNull(msg.getProjectionPath())) {
            handleSystemKillSwitch(msg.getAction(), msg.getReason());
        } else {
            synchronized (processor) {
                processor.onKillSwitchEvent(msg);
            }
        }
        // Listeners get every kill-switch event, system-wide or per projection, after local state
        // has been updated.
        fireKillSwitchEvent(msg);
    }

    /**
     * Any action other than HALT, such as RESUME, clears the halt. A null or empty reason is
     * replaced by fixed text, so the reason is never null while halted, which isTradingHalted
     * depends on.
     */
    private void handleSystemKillSwitch(KillSwitchAction action, CharSequence reason) {
        if (action == KillSwitchAction.HALT) {
            systemTradingHaltReason = CharSequenceUtil.isEmptyOrNull(reason) ? "Trading Halted due to unknown reason" : reason.toString();
            fireSystemTradingHalted(systemTradingHaltReason);
        } else {
            systemTradingHaltReason = null;
            fireSystemTradingResumed();
        }
    }

    /**
     * Events whose source id equals Long.MIN_VALUE are ignored. The first event for a source is
     * copied into a new mutable entry; later events overwrite only status and description, so
     * other fields keep the values from the first event. Listeners get the stored mutable entry
     * while the map lock is still held.
     */
    private void handleSessionStatusEvent(SessionStatusEvent statusEvent) {
        if (statusEvent.getSourceId() != Long.MIN_VALUE) {
            synchronized (sessionStates) {
                MutableSessionStatusEvent status = sessionStates.get(statusEvent.getSourceId(), null);
                if (status == null) {
                    sessionStates.put(statusEvent.getSourceId(), status = new MutableSessionStatusEvent(statusEvent));
                }
                status.setStatus(statusEvent.getStatus());
                // A missing description is stored as null, clearing any earlier description for
                // that source.
                status.setDescription(statusEvent.hasDescription() ?
                        statusEvent.getDescription().toString() : null);
                fireSessionStatusEvent(status);
            }
        }
    }

    /**
     * Any node status event drops every session status, whatever its content; entries are rebuilt
     * as new session events arrive.
     */
    private void handleNodeStatusEvent() {
        synchronized (sessionStates) {
            sessionStates.clear();
        }
    }

    /**
     * Runs under the processor lock from dispatchMessage. It routes each instrument subtype to the
     * matching metadata update, and the first matching check wins. Unknown subtypes are only
     * logged.
     */
    private void dispatchInstrumentUpdate(InstrumentUpdate msg) {
        if (msg instanceof IndexUpdate) {
            smp.onIndexUpdate((IndexUpdate) msg);
        } else if (msg instanceof EtfUpdate) {
            smp.onEtfUpdate((EtfUpdate) msg);
        } else if (msg instanceof EquityUpdate) {
            smp.onEquityUpdate((EquityUpdate) msg);
        } else if (msg instanceof FutureUpdate) {
            smp.onFutureUpdate((FutureUpdate) msg);
        } else if (msg instanceof CurrencyUpdate) {
            smp.onCurrencyUpdate((CurrencyUpdate) msg);
        } else if (msg instanceof OptionUpdate) {
            smp.onOptionUpdate((OptionUpdate) msg);
        } else if (msg instanceof BondUpdate) {
            smp.onBondUpdate((BondUpdate) msg);
        } else if (msg instanceof SyntheticUpdate) {
            smp.onSyntheticUpdate((SyntheticUpdate) msg);
        } else if (msg instanceof CustomInstrumentUpdate) {
            smp.onCustomInstrumentUpdate((CustomInstrumentUpdate) msg);
        } else
            LOG.warn("Unsupported SMD message type %s").with(msg.getClass().getSimpleName());
    }

    /**
     * Encodes the source text to its alphanumeric long form and delegates. The finder is separate
     * from the processor, so no processor lock is taken.
     */
    @Override
    public boolean find(
            @Nonnull CharSequence source,
            @Nonnull CharSequence orderId,
            @Nonnull Consumer<BackendOrder> consumer)
    {
        long sourceId = AlphanumericCodec.encode(source);
        return find(sourceId, orderId, consumer);
    }

    public boolean find(@Alphanumeric long sourceId, @Nonnull CharSequence orderId,
                        @Nonnull Consumer<BackendOrder> consumer) {
        return orderFinder.find(sourceId, orderId, consumer, false);
    }

    @Override
    public void findAll(
            @Nonnull CharSequence orderId,
            @Nonnull Consumer<BackendOrder> consumer)
    {
        orderFinder.findAll(orderId, consumer);
    }

    /**
     * Queries the finder by destination ids and time range, without the processor lock.
     */
    public void findAll(List<Long> destinationIds, Instant from, Instant to,
                        @Nonnull Consumer<BackendOrder> consumer) {
        orderFinder.findAll(destinationIds, from, to, consumer);
    }

    /**
     * Passing null destination ids asks the finder for orders from all destinations.
     */
    public void findAll(Instant from, Instant to, @Nonnull Consumer<BackendOrder> consumer) {
        orderFinder.findAll(null, from, to, consumer);
    }

    /**
     * Holds the processor lock for the whole visit, so journal dispatch waits until the visitor
     * finishes; the visitor's boolean results decide the returned value inside the processor.
     */
    @Override
    public <Cookie> boolean iterateActiveOrders(BiPredicate<BackendOrder, Cookie> visitor, Cookie cookie)
    {
        synchronized (processor) {
            return processor.iterateActiveOrders(visitor, cookie);
        }
    }

    /**
     * Same locking as iterateActiveOrders, so a slow visitor also delays dispatch.
     */
    @Override
    public <Cookie> boolean iterateRecentOrders(BiPredicate<BackendOrder, Cookie> visitor, Cookie cookie)
    {
        synchronized (processor) {
            return processor.iterateRecentOrders(visitor, cookie);
        }
    }

    @Override
    public boolean iterateOrderHierarchy(@Nonnull CharSequence rootSource, @Nonnull CharSequence rootOrderId,
                                         @Nonnull Consumer<BackendOrder> consumer) {
        return orderFinder.iterateOrderHierarchy(rootSource, rootOrderId, consumer);
    }

    /**
     * Reflects only the system-wide halt; projection-level halts are queried with
     * isTradingHalted(String).
     */
    @Override
    public boolean isTradingHalted() {
        return systemTradingHaltReason != null;
    }

    @Override
    public String getTradingHaltReason()
    {
        return systemTradingHaltReason;
    }

    /**
     * Publishes only; the risk table changes when the request is dispatched. A
     * PublicationException is logged and replaced by a BackendException that does not carry it as
     * a cause.
     */
    @Override
    public void updateRiskTable(RiskUpdateRequest request) {
        try {
            this.publication.onRiskUpdateRequest(request);
        } catch (PublicationException e) {
            LOG.error("Risk update request was not sent due to exception: %s").with(e);
            throw new BackendException("Can't send command via message bus");
        }
    }

    /**
     * Publishes the request; the service observer handles it only when a ServiceKillSwitchRequest
     * reaches dispatchMessage.
     */
    @Override
    public void requestServiceKillSwitch(ServiceKillSwitchRequest request) {
        try {
            this.publication.onServiceKillSwitchRequest(request);
        } catch (PublicationException e) {
            LOG.error("Service kill switch request was not sent due to exception: %s").with(e);
            throw new BackendException("Can't send command via message bus");
        }
    }

    /**
     * Projection-level halt check, locked so it does not overlap a kill-switch or trade message
     * being applied.
     */
    public boolean isTradingHalted(String projectionPath) {
        synchronized (processor) {
            return processor.isTradingHalted(projectionPath);
        }
    }

    /**
     * Publishes a HALT kill-switch request with cancelOrders false and a reason naming the user.
     * When it is dispatched, a null or empty projectionPath makes it a system-wide halt through
     * handleSystemKillSwitch.
     */
    @Override
    public void haltTrading(Principal user, String projectionPath)
    {
        LOG.warn("Trading halted by user %s at projection '%s'").with(Util.getUserName(user)).with(projectionPath);

        String reason = "Trading Halted by user " + Util.getUserName(user) + " from ES monitor";

        MutableKillSwitchRequest req = new MutableKillSwitchRequest();
        req.setAction(KillSwitchAction.HALT);
        req.setProjectionPath(projectionPath);
        req.setReason(reason);
        req.setTimestamp(SystemEpochClock.INSTANCE.time());
        req.setCancelOrders(false);

        try
        {
            this.publication.onKillSwitchRequest(req);
        }
        catch (PublicationException e)
        {
            LOG.error("Kill switch request was not sent due to exception %s").with(e);
            throw new BackendException("Can't send command via message bus");
        }
    }

    /**
     * Publishes a RESUME request without a reason. As with halting, an empty path affects the
     * system-wide halt once the request is dispatched.
     */
    @Override
    public void resumeTrading(Principal user, String projectionPath)
    {
        LOG.warn("Trading resumed by user %s at projection '%s'").with(Util.getUserName(user)).with(projectionPath);

        MutableKillSwitchRequest req = new MutableKillSwitchRequest();
        req.setAction(KillSwitchAction.RESUME);
        req.setProjectionPath(projectionPath);
        req.setTimestamp(SystemEpochClock.INSTANCE.time());

        try
        {
            this.publication.onKillSwitchRequest(req);
        }
        catch (PublicationException e)
        {
            LOG.error("Resume switch request was not sent due to exception %s").with(e);
            throw new BackendException("Can't send command via message bus");
        }
    }

    /**
     * The amount is a Decimal64-encoded long, as the withDecimal64 logging shows. With
     * isRelativeAdjustment it is an offset from the current size; otherwise it is the new size.
     */
    @Override
    public void adjustPosition(Principal user, String projectionPath, long amount, boolean isRelativeAdjustment)
    {
        LOG.warn("Position %s adjusted by user '%s' to %s (%s)").with(projectionPath).with(Util.getUserName(user)).withDecimal64(amount).with(isRelativeAdjustment ? "relative" : "absolute");

        MutablePositionSnapshot req = new MutablePositionSnapshot();
        req.setTimestamp(SystemEpochClock.INSTANCE.time());
        req.setProjectionPath(projectionPath);
        req.setSize(amount);
        req.setRelative(isRelativeAdjustment);
        // Average cost and realized PnL are set to the Decimal64 NULL value, so the snapshot
        // carries only the size.
        req.setAverageCost(Decimal64Utils.NULL);
        req.setRealizedPnL(Decimal64Utils.NULL);

        try
        {
            this.publication.onPositionSnapshot(req);
        }
        catch (PublicationException e)
        {
            LOG.error("Resume switch request was not sent due to exception %s").with(e);
            throw new BackendException("Can't send command via message bus");
        }
    }

    /**
     * Returns the stored mutable entry itself, or null if the source has no status. Later events
     * for the same source change this object after the lock is released.
     */
    @Override
    public SessionStatusEvent getSessionStatus(CharSequence source) {
        long sourceId = AlphanumericCodec.encode(source);
        SessionStatusEvent event;
        synchronized (sessionStates) {
            event = sessionStates.get(sourceId, null);
        }
        return event;
    }

    /**
     * The visitor runs while the map lock is held, so dispatching a session or node status event
     * waits until iteration ends.
     */
    @Override
    public void iterateSessionStatuses(Consumer<SessionStatusEvent> visitor) {
        synchronized (sessionStates) {
            for (MutableSessionStatusEvent sessionState : sessionStates) {
                visitor.accept(sessionState);
            }
        }
    }

    /**
     * addIfAbsent ignores a listener already registered as equal to one in the list.
     */
    @Override
    public void addOrdersListener(EventsListener listener)
    {
        listeners.addIfAbsent(listener);
    }

    @Override
    public void removeOrdersListener(EventsListener listener)
    {
        listeners.remove(listener);
    }

    /**
     * An empty source fails verification before encoding. The order is looked up by correlation
     * id: if it is found, its own order id is used; otherwise the correlation id goes into the
     * request as given.
     */
    @Override
    public void discardOrder(Principal user, @Nonnull CharSequence source, @Nonnull CharSequence correlationOrderId)
    {
        LOG.info("User %s requested to discard order %s:%s").with(Util.getUserName(user)).with(source).with(correlationOrderId);
        RISK_LOGGER.info("User %s requested to discard order %s:%s").with(Util.getUserName(user)).with(source).with(correlationOrderId);

        AlphanumericCodec.verifyNotEmpty(source);

        long sourceId = AlphanumericCodec.encode(source);

        Ref<String> orderIdRef = new Ref<>();

        // lets make a flag to false for now.
        orderFinder.find(sourceId, correlationOrderId, order -> {
                String id = order.getOrderId().toString();
                orderIdRef.set(id);

                // Thrown inside the finder callback; if it propagates out of find, no discard
                // request is published.
                if (order.hasActiveChildren())
                    throw new IllegalStateException("Can't discard parent order that has active children");
        }, false);

        MutableOrderDiscardRequest request = new MutableOrderDiscardRequest();
        request.setSourceId(sourceId);
        // Falls back to the caller's id when the finder did not call the consumer.
        request.setOrderId(orderIdRef.get() == null ? correlationOrderId : orderIdRef.get());
        request.setReason("Discarded via Monitor by user " + Util.getUserName(user));
        request.setTimestamp(SystemEpochClock.INSTANCE.time());

        try {
            this.publication.onDiscardOrderRequest(request);
        } catch (PublicationException e) {
            LOG.error().append("Resume switch request was not sent due to: ").append(e).commit();
            throw new BackendException("Can't send command via message bus");
        }
    }

    /**
     * Resolves the order id the same way as discardOrder but has no active-children check, and
     * adds a generated request id and the user as trader.
     */
    @Override
    public void cancelOrder(Principal user, @Nonnull CharSequence source, @Nonnull CharSequence correlationOrderId)
    {
        LOG.info("User %s requested to cancel order %s:%s").with(Util.getUserName(user)).with(source).with(correlationOrderId);
        RISK_LOGGER.info("User %s requested to cancel order %s:%s").with(Util.getUserName(user)).with(source).with(correlationOrderId);

        AlphanumericCodec.verifyNotEmpty(source);

        long sourceId = AlphanumericCodec.encode(source);

        Ref<String> orderIdRef = new Ref<>();

        // lets make a flag to false for now.
        orderFinder.find(sourceId, correlationOrderId, order -> {
            String id = order.getOrderId().toString();
            orderIdRef.set(id);
        }, false);

        MutableOrderCancelRequest req = new MutableOrderCancelRequest();
        req.setSourceId(sourceId);
        req.setOrderId(orderIdRef.get() == null ? correlationOrderId : orderIdRef.get());
        req.setReason("Cancelled via Monitor by user " + Util.getUserName(user));
        req.setTraderId(Util.getUserName(user));
        req.setRequestId(generateRequestId());
        req.setTimestamp(SystemEpochClock.INSTANCE.time());
        // Sets the bit at the MANUAL flag's ordinal and keeps any existing bits; for example,
        // ordinal 2 gives mask 1 << 2 = 4, so flags 1 become 5.
        req.setFlags(req.getFlags() | (1 << OrderFlags.MANUAL.ordinal()));

        try
        {
            this.publication.onCancelOrderRequest(req);
        }
        catch (PublicationException e)
        {
            LOG.error().append("Resume switch request was not sent due to: ").append(e).commit();
            throw new BackendException("Can't send command via message bus");
        }
    }

    /**
     * Fills only fields the caller left unset: source defaults to the encoded "MONITOR", order id
     * to a generated "BACKEND-" id, timestamp to now. The trader id is always replaced with the
     * user's name, and a set expire time is validated before anything is published.
     */
    @Override
    public void placeOrder(Principal user, MutableOrderNewRequest request)
    {
        request.setTraderId(Util.getUserName(user));

        if (request.hasExpireTime())
            Formatting.verifyTimestamp(request.getExpireTime());

        if (!request.hasSourceId())
            request.setSourceId(AlphanumericCodec.encode("MONITOR"));

        if (!request.hasOrderId())
            request.setOrderId(generateRequestId());

        if (!request.hasTimestamp())
            request.setTimestamp(SystemEpochClock.INSTANCE.time());


        // Uses user.getName() directly, so a null user fails here after the request fields were
        // already changed.
        LOG.info("User \"%s\" is placing an order: %s").with(user.getName()).with(request);
        RISK_LOGGER.info("User \"%s\" is placing an order: %s").with(user.getName()).with(request);

        try {
            this.publication.onNewOrderRequest(request);
        } catch (PublicationException e) {
            LOG.error().append("Can't send Order New Request because of: ").append(e).commit();
            throw new BackendException("Can't send command via message bus");
        }
    }

    /**
     * Same defaults and validation as placeOrder. When no order id was given, the replace request
     * gets a newly generated one.
     */
    @Override
    public void modifyOrder(Principal user, MutableOrderReplaceRequest request)
    {
        request.setTraderId(Util.getUserName(user));

        if (request.hasExpireTime())
            Formatting.verifyTimestamp(request.getExpireTime());

        if (!request.hasSourceId())
            request.setSourceId(AlphanumericCodec.encode("MONITOR"));

        if (!request.hasOrderId())
            request.setOrderId(generateRequestId());

        if (!request.hasTimestamp())
            request.setTimestamp(SystemEpochClock.INSTANCE.time());

        LOG.info("User \"%s\" is modifying an order: %s").with(user.getName()).with(request);
        RISK_LOGGER.info("User \"%s\" is modifying an order: %s").with(user.getName()).with(request);

        try {
            this.publication.onReplaceOrderRequest(request);
        } catch (PublicationException e) {
            LOG.error().append("Can't send Order Replace Request because of: ").append(e).commit();
            throw new BackendException("Can't send command via message bus");
        }
    }

    /**
     * Cancels all orders (MassCancelType.ALL) with no source or order filter. Only the risk log
     * records it.
     */
    @Override
    public void cancelAllOrders(Principal user)
    {
        RISK_LOGGER.info("User %s requested to cancel all active orders").with(Util.getUserName(user));

        MutableOrderMassCancelRequest req = new MutableOrderMassCancelRequest();
        req.setCancelType(MassCancelType.ALL);
        req.setReason("Cancelled via Monitor by user " + Util.getUserName(user));
        req.setRequestId(generateRequestId());
        req.setTimestamp(SystemEpochClock.INSTANCE.time());
        req.setTraderId(Util.getUserName(user));

        try
        {
            this.publication.onMassCancelOrderRequest(req);
        }
        catch (PublicationException e)
        {
            LOG.error().append("Can't send Order Mass Cancel Request because of: ").append(e).commit();
            throw new BackendException("Can't send command via message bus");
        }
    }

    /**
     * Thread-safe through the atomic counter and written in hex; for example, a counter value of
     * 255 gives "BACKEND-ff".
     */
    @Nonnull
    private String generateRequestId() {
        return "BACKEND-" + Long.toHexString(id.getAndIncrement());
    }

    /**
     * For CUSTOM orders the decoded destination id is the label when it is non-empty. Every other
     * case returns the enum constant's name.
     */
    public CharSequence getOrderType(Order order)
    {
        OrderType type = order.getOrderType();
        if (type == OrderType.CUSTOM) {
            long destinationId = order.getDestinationId();
            CharSequence destination = AlphanumericCodec.decode(destinationId);
            if (!CharSequenceUtil.isEmptyOrNull(destination))
                return destination;
        }
        return type.name();
    }

    /**
     * Listeners are called one after another on the dispatching thread; an exception from one
     * skips the remaining listeners and propagates into dispatchMessage.
     */
    private void fireOrderStateChanged(Order order, TradeApiMessage message) {
        for (EventsListener listener : listeners) {
            listener.onOrderStateChanged(order, message);
        }
    }

    private void fireSystemTradingHalted(String reason) {
        for (EventsListener listener : listeners) {
            listener.onSystemTradingHalted(reason);
        }
    }

    private void fireSystemTradingResumed() {
        for (EventsListener listener : listeners) {
            listener.onSystemTradingResumed();
        }
    }

    private void fireKillSwitchEvent(KillSwitchEvent event) {
        for (EventsListener listener : listeners) {
            listener.onKillSwitchEvent(event);
        }
    }

    private void fireSessionStatusEvent(SessionStatusEvent status) {
        for (EventsListener listener : listeners) {
            listener.onSessionStatusChanged(status);
        }
    }

    /**
     * Builds the instrument snapshot, a pricing service over it, and a metadata service sized to
     * the snapshot's count, then passes each snapshot entry to that service through forEach.
     */
    private static EngineSecurityMetadataService createSMD(DXTickDB timebase, Config config) {
        InstrumentSnapshot instrumentSnapshot = EmberAppHelper.createInstrumentSnapshot(config, timebase);

        final PricingService pricingService = EmberAppHelper.createPricingService(config, timebase, instrumentSnapshot, ThreadFactories.DEFAULT);

        EngineSecurityMetadataService result = new EngineSecurityMetadataService(pricingService, instrumentSnapshot.size());
        instrumentSnapshot.forEach(result);
        return result;
    }

    /**
     * Loads the config, opens a tick database, opens the backend and prints each order the finder
     * returns up to now, with no start time and no destination filter, then closes the backend.
     */
    public static void main(String[] args) {
        Config config = EmberConfig.load();
        DXTickDB timebase = EmberAppHelper.createAndOpenTimeBase(config, false, "Test");
        EmberBackendState backend = new EmberBackendState(config, timebase);
        backend.open();
        backend.findAll(null, Instant.now(), x -> System.out.println(x));
        backend.close();
    }
}
