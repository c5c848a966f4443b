// Stand-in for the order service framework: the order engine: validates, risk-checks and routes orders, keeps their state and answers their sources.
package lansaren.ember.service.engine;

import lansaren.anvil.message.NodeStatusEvent;
import lansaren.anvil.message.ShutdownRequest;
import lansaren.anvil.message.ShutdownResponse;
import lansaren.anvil.service.NodeEventHandler;
import lansaren.anvil.service.Service;
import lansaren.anvil.service.proxy.ServiceOverloadException;
import lansaren.anvil.util.AsciiStringBuilder;
import lansaren.anvil.util.Disposable;
import lansaren.anvil.util.clock.EpochClock;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.anvil.util.counter.Counter;
import lansaren.anvil.util.counter.CounterFactory;
import lansaren.calendar.providers.TradingCalendarProvider;
import lansaren.ember.message.risk.*;
import lansaren.ember.message.service.ServiceKillSwitchRequest;
import lansaren.ember.message.service.ServiceListRequest;
import lansaren.ember.message.smd.*;
import lansaren.ember.message.trade.*;
import lansaren.ember.message.trade.oms.*;
import lansaren.ember.service.Ember;
import lansaren.ember.service.InstrumentSnapshot;
import lansaren.ember.service.InstrumentUpdateHandler;
import lansaren.ember.service.NullOrderEventHandler;
import lansaren.ember.service.OrderEventDispatcher;
import lansaren.ember.service.OrderEventHandler;
import lansaren.ember.service.OrderMessageHandler;
import lansaren.ember.service.algorithm.impl.AlgorithmProxy;
import lansaren.ember.service.bus.MessageBusService;
import lansaren.ember.service.connector.TradeConnector;
import lansaren.ember.service.connector.TradeConnectorProxy;
import lansaren.ember.service.data.OrderState;
import lansaren.ember.service.gateway.echo.EchoGateway;
import lansaren.ember.service.gateway.marketdata.MarketDataGateway;
import lansaren.ember.service.gateway.trade.TradeGateway;
import lansaren.ember.service.oms.cache.OrdersCacheSettings;
import lansaren.ember.service.oms.cache.TwoLevelOrdersCache;
import lansaren.ember.service.oms.position.ProjectionPathParser;
import lansaren.ember.service.oms.position.Projection;
import lansaren.ember.service.oms.risk.RiskManager;
import lansaren.ember.service.oms.risk.RiskManagerFactory;
import lansaren.ember.service.oms.risk.api.DummyRiskManagerContext;
import lansaren.ember.service.oms.risk.api.Position;
import lansaren.ember.service.oms.risk.api.RiskOrder;
import lansaren.ember.service.op.AlwaysAllocatingPool;
import lansaren.ember.service.op.FullOrderProcessor;
import lansaren.ember.service.price.api.PricingService;
import lansaren.ember.service.engine.router.OrderRouter;
import lansaren.ember.service.smd.InstrumentService;
import lansaren.ember.service.valid.OrderRequestValidator;
import lansaren.ember.util.CharSeqCounter;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;
import lansaren.qsrv.hf.tickdb.pub.DXTickDB;
import lansaren.util.collections.generated.ObjectArrayList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Runs on one thread (the engine proxy's). A new order is validated, checked by the risk manager and sent to the
 * connector or algorithm that its destination names; engine-made rejects go through the same order state as
 * destination events. Events go to the order's source: a gateway client, an algorithm, or else the message bus,
 * which also gets a copy of everything a source gets. While recovering (journal replay) nothing is sent out.
 */
public class EmberEngine extends FullOrderProcessor<RiskOrder> implements Ember, Service {

    private static final Log LOG = LogFactory.getLog(EmberEngine.class);
    private static final long HEARTBEAT_INTERVAL = 1000;

    private final RiskManager riskManager;
    private final OrderRequestValidator validator;
    private final EmberEngineSettings settings;
    private final EngineSecurityMetadataService securityMetadata;
    private final long term;
    private final EmberEngineRoleCounter role;
    private final Counter heartbeat;
    private final Set<Long> nullDestinations = new HashSet<>();
    private final Set<Long> dmaDestinations = new HashSet<>();
    private final Map<Long, Object> destinations = new HashMap<>();
    private final Map<Long, OrderEventHandler> sources = new HashMap<>();
    private final List<Object> services = new ArrayList<>();
    private final Set<Long> haltedServices = new HashSet<>();
    private final Map<Long, SessionStatusEvent> sessions = new HashMap<>();
    private final AsciiStringBuilder riskReason = new AsciiStringBuilder();
    private final ProjectionPathParser pathParser = new ProjectionPathParser();
    private MessageBusService messageBus;
    private Ember input;
    private boolean recovering;
    private long nextHeartbeat;
    private int requestErrors;
    private int unknownWarnings;
    private int riskVetos;

    public EmberEngine(DXTickDB timebase, PricingService pricingService, TradingCalendarProvider calendarProvider,
                       RiskManagerFactory riskManagerFactory, ExtendedInstrumentInfoFactory<? extends EngineInstrumentInfo> instrumentInfoFactory,
                       CounterFactory counterFactory, EpochClock clock, OrderRequestValidator validator,
                       OrdersCacheSettings cacheSettings, EmberEngineSettings settings, OrderRouter router,
                       InstrumentSnapshot instrumentSnapshot) {
        super(new TwoLevelOrdersCache<>(new AlwaysAllocatingPool<>(RiskOrder::new), cacheSettings), router, clock,
            new TradingMessages(new CharSeqCounter(clock.time() * 1000)));
        this.validator = validator;
        this.settings = settings;
        this.term = clock.time();
        this.securityMetadata = new EngineSecurityMetadataService(pricingService, instrumentSnapshot.size(), instrumentInfoFactory);
        instrumentSnapshot.forEach(securityMetadata);
        this.riskManager = riskManagerFactory.create(new DummyRiskManagerContext(pricingService));
        this.riskManager.onInit();
        if (pricingService != null)
            services.add(pricingService);
        this.role = new EmberEngineRoleCounter(counterFactory.newCounter("Role"));
        this.heartbeat = counterFactory.newCounter("Heartbeat");
        for (String name : settings.getNullDestinations())
            nullDestinations.add(AlphanumericCodec.encode(name));
    }

    /** Start time of this engine; connectors and algorithms use it to keep their ids unique across restarts. */
    public long term() {
        return term;
    }

    /** While recovering, messages only rebuild state: nothing goes to destinations or sources. */
    public void setRecovering(boolean recovering) {
        this.recovering = recovering;
    }

    // ---------------- components

    public void addService(Disposable service) {
        services.add(service);
    }

    public void addInstrumentService(InstrumentService service) {
        services.add(service);
    }

    public void addTradeConnector(TradeConnector connector) {
        final long id = AlphanumericCodec.encode(connector.getName());
        destinations.put(id, connector);
        if (!(connector instanceof TradeConnectorProxy) || ((TradeConnectorProxy) connector).isDMA())
            dmaDestinations.add(id);
        services.add(connector);
    }

    public void addAlgorithm(AlgorithmProxy algorithm) {
        destinations.put(algorithm.getId(), algorithm);
        sources.put(algorithm.getId(), algorithm);
        if (algorithm.isDMA())
            dmaDestinations.add(algorithm.getId());
        services.add(algorithm);
    }

    public void addTradeGateway(TradeGateway gateway) {
        services.add(gateway);
    }

    public void addEchoGateway(EchoGateway gateway) {
        addTradeGateway(gateway);
    }

    public void addTradeGatewayClient(long senderCompId, TradeGateway gateway) {
        sources.put(senderCompId, gateway);
    }

    public void addMarketDataGateway(MarketDataGateway gateway) {
        services.add(gateway);
    }

    public void addCustomService(Service service) {
        services.add(service);
    }

    public void addMessageBusService(MessageBusService service) {
        messageBus = service;
        services.add(service);
    }

    /** The engine's own input (its proxy): the events and responses it makes go through it, so that in journal mode they are journaled. */
    public void setInput(Ember input) {
        this.input = input;
    }

    public void register(ServiceRegistrator registrator) {
        registrator.register(this);
    }

    @Override
    public void open() {
        for (Object service : services)
            if (service instanceof Disposable)
                ((Disposable) service).open();
    }

    @Override
    public void close() {
        for (int i = services.size() - 1; i >= 0; i--) {
            try {
                if (services.get(i) instanceof AutoCloseable)
                    ((AutoCloseable) services.get(i)).close();
            } catch (Throwable e) {
                LOG.error("Error closing %s: %s").with(services.get(i)).with(e);
            }
        }
    }

    /** Keeps the heartbeat counter fresh; returns the work done. */
    public int doWork() {
        final long now = clock.time();
        if (now < nextHeartbeat)
            return 0;
        heartbeat.setOrdered(now);
        nextHeartbeat = now + HEARTBEAT_INTERVAL;
        return 1;
    }

    // ---------------- order requests

    @Override
    protected void handleNewOrderRequest(OrderNewRequest request, RiskOrder order) {
        final long destination = order.getDestinationId();
        final Object target = destinations.get(destination);
        final EngineInstrumentInfo instrument = securityMetadata.get(request.getSymbol());
        order.setInstrument(instrument);
        if (instrument != null && order.getCurrency() == Long.MIN_VALUE)
            order.setCurrency(instrument.getDefaultOrderCurrency());
        order.setDMA(dmaDestinations.contains(destination));

        CharSequence reason = validator.validateNewOrderRequest(request);
        if (reason == null && target == null && !nullDestinations.contains(destination))
            reason = "Unknown destination: " + AlphanumericCodec.decode(destination);
        if (reason == null && haltedServices.contains(destination))
            reason = "Destination is halted: " + AlphanumericCodec.decode(destination);
        if (reason == null) {
            riskReason.clear();
            if (!riskManager.onNewOrderRequest(order, request, riskReason)) {
                reason = "Risk: " + riskReason;
                if (!recovering && riskVetos++ < settings.getMaxRiskVetosToLog())
                    LOG.warn("Order %s refused by risk: %s").with(request.getOrderId()).with(riskReason);
            }
        } else {
            logRequestError(request, reason);
        }
        if (reason == null && !route(target, request)) {
            reason = "Destination is overloaded: " + AlphanumericCodec.decode(destination);
            logRequestError(request, reason);
        }
        if (reason != null)
            emit(messages.reject(request, reason, clock.time()));
    }

    @Override
    public void onCancelOrderRequest(OrderCancelRequest request) {
        final RiskOrder order = find(request.getSourceId(), request.getOrderId());
        final CharSequence reason = (order == null) ? null : validator.validateCancelOrderRequest(request, order);
        if (reason != null)
            rejectCancel(request, order, reason);
        else
            super.onCancelOrderRequest(request);
    }

    @Override
    protected void handleCancelOrderRequest(OrderCancelRequest request, RiskOrder order) {
        riskManager.onCancelOrderRequest(order, request, null);
        if (!route(destinations.get(order.getDestinationId()), request)) {
            order.onCancelRejected();
            rejectCancel(request, order, "Destination is overloaded");
        }
    }

    @Override
    public void onReplaceOrderRequest(OrderReplaceRequest request) {
        final RiskOrder order = find(request.getSourceId(), request.getOriginalOrderId());
        final CharSequence reason = (order == null) ? null : validator.validateReplaceOrderRequest(request, order);
        if (reason != null)
            rejectReplace(request, order, reason);
        else
            super.onReplaceOrderRequest(request);
    }

    @Override
    protected void handleReplaceOrderRequest(OrderReplaceRequest request, RiskOrder order) {
        CharSequence reason = null;
        riskReason.clear();
        if (!riskManager.onReplaceOrderRequest(order, request, riskReason))
            reason = "Risk: " + riskReason;
        else if (!route(destinations.get(order.getDestinationId()), request))
            reason = "Destination is overloaded";
        if (reason != null)
            rejectReplace(request, order, reason);
    }

    @Override
    protected void handleOrderStatusRequest(RiskOrder order, OrderStatusRequest request) {
        reply(request.getSourceId(), messages.status(order, clock.time()));
    }

    @Override
    public void onMassOrderStatusRequest(OrderMassStatusRequest request) {
        for (RiskOrder order : cache.activeOrders())
            if (order.getSourceId() == request.getSourceId())
                reply(request.getSourceId(), messages.status(order, clock.time()));
    }

    @Override
    public void onMassCancelOrderRequest(OrderMassCancelRequest request) {
        cancelAll(request.getSourceId(), request.hasReason() ? request.getReason() : "Mass cancel");
    }

    /** Cancels every active order of the source, or of every source for Long.MIN_VALUE. */
    private void cancelAll(long sourceId, CharSequence reason) {
        final List<RiskOrder> orders = new ArrayList<>();
        for (RiskOrder order : cache.activeOrders())
            if ((sourceId == Long.MIN_VALUE || order.getSourceId() == sourceId) && !order.isCancelPending())
                orders.add(order);
        for (RiskOrder order : orders)
            onCancelOrderRequest(messages.cancelRequest(order, reason, clock.time()));
    }

    /** Drops the order at once, without asking its destination. */
    @Override
    public void onDiscardOrderRequest(OrderDiscardRequest request) {
        final RiskOrder order = find(request.getSourceId(), request.getOrderId());
        if (order != null && order.isActive())
            emit(messages.cancel(order, request.hasReason() ? request.getReason() : "Discarded", clock.time()));
        else if (!recovering)
            LOG.warn("Discard of unknown or final order %s ignored").with(request.getOrderId());
    }

    @Override
    protected void handleUnknownOrder(TradeApiMessage message) {
        if (message instanceof OrderNewRequest) {
            final OrderNewRequest request = (OrderNewRequest) message;
            final String reason = request.hasOrderId() ? "Duplicate order id" : "Missing order id";
            logRequestError(request, reason);
            reply(request.getSourceId(), messages.reject(request, reason, clock.time()));
        } else if (message instanceof OrderCancelRequest) {
            rejectCancel((OrderCancelRequest) message, null, "Unknown order");
        } else if (message instanceof OrderReplaceRequest) {
            rejectReplace((OrderReplaceRequest) message, null, "Unknown order");
        } else if (message instanceof OrderEvent) {
            final OrderEvent event = (OrderEvent) message;
            if (event.getSourceId() != TradingMessages.EMBER_ID && unknownWarnings++ < settings.getMaxInactiveUnknownWarningsToLog())
                LOG.warn("Event of unknown order %s from %s").with(event.getOrderId()).with(AlphanumericCodec.decode(event.getSourceId()));
            reply(event.getDestinationId(), event);
        }
    }

    private void rejectCancel(OrderCancelRequest request, RiskOrder order, CharSequence reason) {
        logRequestError(request, reason);
        emit(messages.cancelReject(request, order, reason, clock.time()));
    }

    /** A reject whose new order id names an order not waiting for this replace goes straight to the source: coming back, it would hit that order. */
    private void rejectReplace(OrderReplaceRequest request, RiskOrder order, CharSequence reason) {
        logRequestError(request, reason);
        final OrderReplaceRejectEvent reject = messages.replaceReject(request, order, reason, clock.time());
        final RiskOrder named = find(request.getSourceId(), request.getOrderId());
        if (named == null || named == order && order.isReplacePending())
            emit(reject);
        else
            reply(request.getSourceId(), reject);
    }

    /** An event the engine makes itself goes through its input (journaled, then processed like any event); none while recovering. */
    private void emit(OrderEvent event) {
        if (input == null || !recovering)
            new OrderEventDispatcher<OrderEventHandler>(input != null ? input : this).dispatch(event);
    }

    private void logRequestError(TradeApiRequest request, CharSequence reason) {
        if (!recovering && requestErrors++ < settings.getMaxRequestErrorsToLog())
            LOG.warn("Request %s from %s refused: %s").with(request.getClass().getSimpleName())
                .with(AlphanumericCodec.decode(request.getSourceId())).with(reason);
    }

    /** Passes the request to its destination; false when the destination cannot take it now. */
    private boolean route(Object target, OrderRequest request) {
        if (recovering || target == null)
            return true;
        try {
            if (target instanceof TradeConnector) {
                final TradeConnector connector = (TradeConnector) target;
                if (request instanceof OrderNewRequest)
                    connector.onNewOrderRequest((OrderNewRequest) request);
                else if (request instanceof OrderCancelRequest)
                    connector.onCancelOrderRequest((OrderCancelRequest) request);
                else if (request instanceof OrderReplaceRequest)
                    connector.onReplaceOrderRequest((OrderReplaceRequest) request);
            } else if (target instanceof OrderMessageHandler) {
                final OrderMessageHandler algorithm = (OrderMessageHandler) target;
                if (request instanceof OrderNewRequest)
                    algorithm.onNewOrderRequest((OrderNewRequest) request);
                else if (request instanceof OrderCancelRequest)
                    algorithm.onCancelOrderRequest((OrderCancelRequest) request);
                else if (request instanceof OrderReplaceRequest)
                    algorithm.onReplaceOrderRequest((OrderReplaceRequest) request);
            }
            return true;
        } catch (ServiceOverloadException e) {
            return false;
        }
    }

    // ---------------- order events

    @Override
    protected void handleOrderEvent(RiskOrder order, OrderEvent event, OrderState previousState, boolean accepted) {
        if (!accepted) {
            if (unknownWarnings++ < settings.getMaxInactiveUnknownWarningsToLog())
                LOG.warn("Event %s of order %s in state %s ignored").with(event.getClass().getSimpleName())
                    .with(order.getOrderId()).with(previousState);
            return;
        }
        riskManager.onOrderEvent(order, event, previousState, null);
        reply(order.getSourceId(), event);
    }

    /** With convertStatusEventsToNormalEvents, a status event that reports a final state makes the order final. */
    @Override
    protected boolean onOrderStatus(RiskOrder order, OrderStatusEvent event) {
        if (settings.isConvertStatusEventsToNormalEvents() && order.isActive() && event.hasOrderStatus()) {
            switch (event.getOrderStatus()) {
                case CANCELED:
                    order.onFinal(OrderState.CANCELED);
                    break;
                case REJECTED:
                    order.onFinal(OrderState.REJECTED);
                    break;
                case COMPLETELY_FILLED:
                    order.onFinal(OrderState.COMPLETELY_FILLED);
                    break;
                default:
            }
        }
        return true;
    }

    @Override
    protected OrderEventHandler getEventService(long sourceId) {
        final OrderEventHandler handler = sources.get(sourceId);
        if (handler != null)
            return handler;
        return (messageBus != null) ? messageBus : NullOrderEventHandler.INSTANCE;
    }

    /** Sends the event to its source, and a copy to the message bus. */
    private void reply(long sourceId, OrderEvent event) {
        if (recovering)
            return;
        final OrderEventHandler handler = getEventService(sourceId);
        new OrderEventDispatcher<>(handler).dispatch(event);
        if (messageBus != null && handler != messageBus)
            new OrderEventDispatcher<OrderEventHandler>(messageBus).dispatch(event);
    }

    // ---------------- risk, positions, services

    @Override
    public void onKillSwitchRequest(KillSwitchRequest request) {
        final CharSequence reason = request.hasReason() ? request.getReason() : "Kill switch";
        try {
            pathParser.parse(request.getProjectionPath(), riskManager::lookup);
            if (request.getAction() == KillSwitchAction.HALT)
                riskManager.haltTrading(pathParser, 0, reason);
            else
                riskManager.resumeTrading(pathParser);
        } catch (RuntimeException e) {
            LOG.warn("Kill switch request refused: %s").with(e.getMessage());
            return;
        }
        LOG.info("Trading %s at \"%s\": %s").with(request.getAction()).with(request.getProjectionPath()).with(reason);
        if (request.getAction() == KillSwitchAction.HALT && request.isCancelOrders())
            cancelAll(Long.MIN_VALUE, reason);
        if (!recovering && (input != null || messageBus != null)) {
            final MutableKillSwitchEvent event = new MutableKillSwitchEvent();
            event.setSourceId(TradingMessages.EMBER_ID);
            event.setDestinationId(request.getSourceId());
            event.setTimestamp(clock.time());
            event.setAction(request.getAction());
            event.setProjectionPath(request.getProjectionPath());
            event.setReason(reason);
            event.setCancelOrders(request.isCancelOrders());
            if (input != null)
                input.onKillSwitchEvent(event);
            else
                messageBus.onKillSwitchEvent(event);
        }
    }

    @Override
    public void onRiskUpdateRequest(RiskUpdateRequest request) {
        final MutableRiskUpdateResponse response = new MutableRiskUpdateResponse();
        response.setSourceId(TradingMessages.EMBER_ID);
        response.setDestinationId(request.getSourceId());
        response.setTimestamp(clock.time());
        response.setProjection(request.getProjection());
        try {
            final Projection projection = riskManager.lookup(request.getProjection());
            if (projection == null)
                response.setReason("Unknown projection");
            else
                riskManager.updateRiskLimits(projection, request.getCommands());
        } catch (RuntimeException e) {
            response.setReason(e.getMessage());
        }
        if (!recovering)
            (input != null ? input : this).onRiskUpdateResponse(response);
    }

    @Override
    public void onPositionSnapshot(PositionSnapshot snapshot) {
        try {
            pathParser.parse(snapshot.getProjectionPath(), riskManager::lookup);
            riskManager.adjustPosition(pathParser, snapshot.isRelative(), snapshot.getSize(), snapshot.getAverageCost(), snapshot.getRealizedPnL());
        } catch (RuntimeException e) {
            LOG.warn("Position snapshot refused: %s").with(e.getMessage());
        }
    }

    @Override
    public void onPositionReset(PositionResetRequest request) {
        final Projection projection = riskManager.lookup(request.getProjection());
        if (projection != null)
            riskManager.resetPosition(projection, request.isDaily(), request.getTimestamp());
        else
            LOG.warn("Position reset of unknown projection %s ignored").with(request.getProjection());
    }

    /** Halts or resumes a destination: orders to a halted one are rejected. */
    @Override
    public void onServiceKillSwitchRequest(ServiceKillSwitchRequest request) {
        if (request.getAction() == KillSwitchAction.HALT)
            haltedServices.add(request.getDestinationId());
        else
            haltedServices.remove(request.getDestinationId());
        LOG.info("Service %s: %s").with(AlphanumericCodec.decode(request.getDestinationId())).with(request.getAction());
    }

    /** Answers with the session status of each destination: its last reported one, else connected unless halted. */
    @Override
    public void onServiceListRequest(ServiceListRequest request) {
        if (recovering || messageBus == null)
            return;
        for (Long id : destinations.keySet()) {
            final SessionStatusEvent known = sessions.get(id);
            final MutableSessionStatusEvent event = (known != null) ? new MutableSessionStatusEvent(known) : new MutableSessionStatusEvent();
            event.setSourceId(id);
            event.setDestinationId(request.getSourceId());
            event.setTimestamp(clock.time());
            if (haltedServices.contains(id)) {
                event.setStatus(SessionStatus.DISCONNECTED);
                event.setDescription("Halted");
            } else if (known == null) {
                event.setStatus(SessionStatus.CONNECTED);
            }
            messageBus.onSessionStatusEvent(event);
        }
    }

    @Override
    public void onSessionStatusEvent(SessionStatusEvent event) {
        sessions.put(event.getSourceId(), new MutableSessionStatusEvent(event));
        if (!recovering && messageBus != null)
            messageBus.onSessionStatusEvent(event);
    }

    @Override
    public void onNodeStatusEvent(NodeStatusEvent event) {
        if (recovering)
            return;
        role.set(event.getNodeStatus());
        LOG.info("Node status: %s").with(event.getNodeStatus());
        for (Object service : services)
            if (service instanceof NodeEventHandler)
                ((NodeEventHandler) service).onNodeStatusEvent(event);
    }

    /** Answers with a snapshot of each position of the named projection (of all when none is named); the last is marked. */
    @Override
    public void onPositionRequest(PositionRequest request) {
        if (recovering || messageBus == null)
            return;
        final boolean all = !request.hasProjection() || request.getProjection().length() == 0;
        final Projection requested = all ? null : riskManager.lookup(request.getProjection());
        final List<MutablePositionSnapshot> snapshots = new ArrayList<>();
        for (Projection projection : riskManager.getPositionProjections())
            if (all || projection.equals(requested))
                riskManager.visit(projection, null, (position, list) -> list.add(positionSnapshot(request, position)), snapshots);
        if (snapshots.isEmpty())
            snapshots.add(positionSnapshot(request, null));
        snapshots.get(snapshots.size() - 1).setLast(true);
        for (MutablePositionSnapshot snapshot : snapshots)
            messageBus.onPositionSnapshot(snapshot);
    }

    private MutablePositionSnapshot positionSnapshot(PositionRequest request, Position position) {
        final MutablePositionSnapshot snapshot = new MutablePositionSnapshot();
        snapshot.setSourceId(TradingMessages.EMBER_ID);
        snapshot.setDestinationId(request.getSourceId());
        snapshot.setTimestamp(clock.time());
        snapshot.setRequestId(request.getRequestId());
        if (position != null) {
            snapshot.setProjectionPath(position.getProjectionPath().toString());
            snapshot.setSize(position.getActualPositionSize());
            snapshot.setAverageCost(position.getAvgCost());
            snapshot.setRealizedPnL(position.getRealizedPnL());
        }
        return snapshot;
    }

    /** Answers with the rows of the projection's risk table, one INSERT command per row. */
    @Override
    public void onRiskTableSnapshotRequest(RiskTableSnapshotRequest request) {
        if (recovering || messageBus == null)
            return;
        final MutableRiskTableSnapshotResponse response = new MutableRiskTableSnapshotResponse();
        response.setSourceId(TradingMessages.EMBER_ID);
        response.setDestinationId(request.getSourceId());
        response.setTimestamp(clock.time());
        response.setRequestId(request.getRequestId());
        response.setProjection(request.getProjection());
        final ObjectArrayList<RiskTableCommand> commands = new ObjectArrayList<>();
        final Projection projection = request.hasProjection() ? riskManager.lookup(request.getProjection()) : null;
        if (projection != null) {
            riskManager.visit(projection, (conditions, limits) -> {
                final MutableRiskTableCommand command = new MutableRiskTableCommand();
                command.setCmdType(RiskTableCommandType.INSERT);
                command.setConditions(conditions);
                command.setLimits(limits);
                commands.add(command);
            });
        }
        response.setCommands(commands);
        messageBus.onRiskTableSnapshotResponse(response);
    }

    @Override
    public void onRiskTableSnapshotResponse(RiskTableSnapshotResponse response) {
    }

    /** The engine's own response, back from its input: goes on to the bus. */
    @Override
    public void onRiskUpdateResponse(RiskUpdateResponse response) {
        if (!recovering && messageBus != null)
            messageBus.onRiskUpdateResponse(response);
    }

    /** The engine's own kill switch event, back from its input: goes on to the bus. */
    @Override
    public void onKillSwitchEvent(KillSwitchEvent event) {
        if (!recovering && messageBus != null)
            messageBus.onKillSwitchEvent(event);
    }

    @Override
    public void onBinaryMessage(BinaryMessage message) {
    }

    @Override
    public void onShutdownRequest(ShutdownRequest request) {
    }

    @Override
    public void onShutdownResponse(ShutdownResponse response) {
    }

    // ---------------- instruments

    private void onInstrumentUpdate(InstrumentUpdate update) {
        securityMetadata.accept(update);
        if (recovering)
            return;
        for (Object service : services)
            if (service instanceof InstrumentUpdateHandler)
                InstrumentUpdateHandler.dispatch(update, (InstrumentUpdateHandler) service);
    }

    @Override
    public void onBondUpdate(BondUpdate update) {
        onInstrumentUpdate(update);
    }

    @Override
    public void onCfdUpdate(CfdUpdate update) {
        onInstrumentUpdate(update);
    }

    @Override
    public void onCurrencyUpdate(CurrencyUpdate update) {
        onInstrumentUpdate(update);
    }

    @Override
    public void onCustomInstrumentUpdate(CustomInstrumentUpdate update) {
        onInstrumentUpdate(update);
    }

    @Override
    public void onEquityUpdate(EquityUpdate update) {
        onInstrumentUpdate(update);
    }

    @Override
    public void onEtfUpdate(EtfUpdate update) {
        onInstrumentUpdate(update);
    }

    @Override
    public void onFutureUpdate(FutureUpdate update) {
        onInstrumentUpdate(update);
    }

    @Override
    public void onIndexUpdate(IndexUpdate update) {
        onInstrumentUpdate(update);
    }

    @Override
    public void onOptionUpdate(OptionUpdate update) {
        onInstrumentUpdate(update);
    }

    @Override
    public void onSyntheticUpdate(SyntheticUpdate update) {
        onInstrumentUpdate(update);
    }
}
