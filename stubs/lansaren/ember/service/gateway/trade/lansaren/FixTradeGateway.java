// Stand-in for the gateway framework: FIX 4.4 order entry gateway; client orders, cancels and replaces become requests to the engine, and the engine's events become execution reports.
package lansaren.ember.service.gateway.trade.lansaren;

import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.anvil.message.MutableShutdownResponse;
import lansaren.anvil.message.NodeStatus;
import lansaren.anvil.message.NodeStatusEvent;
import lansaren.anvil.message.ShutdownRequest;
import lansaren.anvil.util.buffer.AtomicBuffer;
import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.buffer.UnsafeBuffer;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.anvil.util.counter.Counter;
import lansaren.anvil.util.concurrent.WorkerRunner;
import lansaren.anvil.util.concurrent.buffer.MessageHandler;
import lansaren.anvil.util.concurrent.buffer.SPSCRingBuffer;
import lansaren.anvil.util.concurrent.strategy.IdleStrategy;
import lansaren.anvil.util.io.nioserver.TransportContext;
import lansaren.efix.endpoint.session.Session;
import lansaren.efix.gateway.transport.processing.FixGatewayServer;
import lansaren.efix.message.Message;
import lansaren.efix.message.builder.MessageBuilder;
import lansaren.ember.message.smd.InstrumentType;
import lansaren.ember.message.trade.*;
import lansaren.ember.service.gateway.authentication.GatewayAuthentication;
import lansaren.ember.service.gateway.clientdb.api.GatewayClientInfo;
import lansaren.ember.service.gateway.trade.TradeGateway;
import lansaren.ember.service.gateway.trade.TradeGatewayContext;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;
import lansaren.util.collections.generated.ObjectArrayList;

import org.agrona.collections.Long2LongHashMap;

import java.util.HashMap;
import java.util.Map;

public class FixTradeGateway implements TradeGateway {

    protected static final Log LOG = LogFactory.getLog(FixTradeGateway.class);
    private static final int QUEUE_SIZE = 4 * 1024 * 1024;
    private static final int FIRST_CUSTOM_TAG = 5000;

    protected final TradeGatewayContext context;
    private final MessageBuilder builder = new MessageBuilder();
    private final SPSCRingBuffer inQueue = new SPSCRingBuffer(QUEUE_SIZE);
    private final SPSCRingBuffer outQueue = new SPSCRingBuffer(QUEUE_SIZE);
    private final UnsafeBuffer outBuffer = new UnsafeBuffer(new byte[64 * 1024]);
    private final FixGatewayServer server;
    private final WorkerRunner transportRunner;
    private final Long2LongHashMap sessionByCompId = new Long2LongHashMap(-1);
    private final Long2LongHashMap compIdBySession = new Long2LongHashMap(AlphanumericCodec.NULL);
    private final Map<String, OrderInfo> orders = new HashMap<>();
    private final Map<String, String> cancelClOrdIds = new HashMap<>();
    private final Message message = new Message();
    private final MessageHandler inboundHandler = this::onInbound;
    private final Counter badMessages;
    private volatile boolean leader;
    private long nextExecId = 1;

    public FixTradeGateway(TradeGatewayContext context, String senderCompId, String host, IdleStrategy transportIdleStrategy) {
        this.context = context;
        this.badMessages = context.getCounterFactory().newCounter("BadMessages");
        TransportContext transport = new TransportContext(host, 1024 * 1024, 1024 * 1024, 64 * 1024, 64 * 1024, 0, 1, false, true);
        this.server = new FixGatewayServer(transport, context.getName(), inQueue, outQueue, this::onLogon, context.getClock(), false);
        for (GatewayClientInfo client : context.getClients()) {
            Session session = server.registerSession(client.getId(), client.getSenderCompId(), client.getPort(), senderCompId, client.getRemoteAddress());
            sessionByCompId.put(AlphanumericCodec.encode(client.getSenderCompId()), client.getId());
            compIdBySession.put(client.getId(), AlphanumericCodec.encode(client.getSenderCompId()));
            if (context.getAgent() != null)
                context.getAgent().addGatewaySession(context.getName(), session);
        }
        this.transportRunner = new WorkerRunner(context.getThreadFactory(), server, transportIdleStrategy);
    }

    @Override
    public void open() {
        transportRunner.open();
    }

    @Override
    public void close() {
        transportRunner.close();
    }

    @Override
    public int doWork() {
        return inQueue.read(inboundHandler, 256);
    }

    @Override
    public void onNodeStatusEvent(NodeStatusEvent event) {
        leader = event.getNodeStatus() == NodeStatus.LEADER;
        if (!leader)
            logoutAll("Node is not the leader");
    }

    @Override
    public void onShutdownRequest(ShutdownRequest request) {
        logoutAll("Server shutdown");
        context.getShutdownResponseHandler().onShutdownResponse(new MutableShutdownResponse());
    }

    /** Called on the transport thread when a client logs on. */
    private String onLogon(long sessionId, String senderCompId, String password) {
        if (!leader)
            return "Server is not ready";
        GatewayAuthentication authentication = context.getAuthentication();
        return authentication == null ? null : authentication.authenticate(senderCompId, password);
    }

    /** Asks the transport thread, which runs the sessions, to log every client out. */
    private void logoutAll(String reason) {
        builder.wrap(outBuffer).appendString(reason);
        for (GatewayClientInfo client : context.getClients())
            send(FixGatewayServer.LOGOUT_MESSAGE_TYPE, client.getId());
    }

    private void onInbound(int type, Buffer buffer, int offset, int length) {
        long sessionId = buffer.getLong(offset + 8);
        if (type != FixGatewayServer.DATA_MESSAGE_TYPE || !message.parse(buffer, offset + 16, length - 16))
            return;
        String msgType = message.getString(35);
        try {
            onAppMessage(sessionId, msgType, message);
        } catch (RuntimeException e) {
            badMessages.increment();
            LOG.warn("Gateway %s: bad message %s: %s").with(context.getName()).with(msgType).with(e.getMessage());
            String clOrdId = message.getString(11);
            if ("D".equals(msgType))
                sendReject(sessionId, clOrdId, e.getMessage());
            else if ("F".equals(msgType) || "G".equals(msgType))
                sendCancelReject(sessionId, clOrdId, message.getString(41), "F".equals(msgType), e.getMessage());
        }
    }

    protected void onAppMessage(long sessionId, String msgType, Message message) {
        long sourceId = compIdBySession.get(sessionId);
        switch (msgType) {
            case "D":
                MutableOrderNewRequest order = new MutableOrderNewRequest();
                setEntryFields(order, sourceId, message);
                remember(sourceId, order.getOrderId(), order.getQuantity());
                context.getRequestHandler().onNewOrderRequest(order);
                break;
            case "G":
                MutableOrderReplaceRequest replace = new MutableOrderReplaceRequest();
                setEntryFields(replace, sourceId, message);
                replace.setOriginalOrderId(required(message, 41));
                remember(sourceId, replace.getOrderId(), replace.getQuantity());
                context.getRequestHandler().onReplaceOrderRequest(replace);
                break;
            case "F":
                MutableOrderCancelRequest cancel = new MutableOrderCancelRequest();
                setRequestFields(cancel, sourceId, message);
                cancel.setOrderId(required(message, 41));
                cancel.setRequestId(required(message, 11));
                cancel.setReason(message.getString(58));
                cancelClOrdIds.put(key(sourceId, cancel.getOrderId()), cancel.getRequestId().toString());
                context.getRequestHandler().onCancelOrderRequest(cancel);
                break;
            case "H":
                if (context.getStatusRequestHandler() == null)
                    throw new IllegalArgumentException("Order status requests are not served");
                MutableOrderStatusRequest status = new MutableOrderStatusRequest();
                setRequestFields(status, sourceId, message);
                status.setOrderId(required(message, 11));
                context.getStatusRequestHandler().onOrderStatusRequest(status);
                break;
            default:
                startMessage("j").addString(372, msgType).addInt(380, 3).addString(58, "Unsupported message type");
                send(sessionId);
        }
    }

    private void setRequestFields(MutableOrderRequest request, long sourceId, Message message) {
        request.setSourceId(sourceId);
        request.setTimestamp(context.getClock().time());
        if (message.hasTag(76))
            request.setDestinationId(AlphanumericCodec.encode(message.getString(76)));
        if (message.hasTag(50))
            request.setTraderId(message.getString(50));
    }

    private void setEntryFields(MutableOrderEntryRequest request, long sourceId, Message message) {
        setRequestFields(request, sourceId, message);
        request.setOrderId(required(message, 11));
        request.setSymbol(required(message, 55));
        request.setSide(side(required(message, 54).charAt(0)));
        request.setQuantity(Decimal64Utils.parse(required(message, 38)));
        request.setOrderType(orderType(message.getByte(40, (byte) '2')));
        request.setTimeInForce(timeInForce(message.getByte(59, (byte) '0')));
        request.setLimitPrice(message.getDecimal64(44));
        request.setStopPrice(message.getDecimal64(99));
        request.setDisplayQuantity(message.getDecimal64(111));
        request.setMinQuantity(message.getDecimal64(110));
        request.setAccount(message.getString(1));
        if (message.hasTag(100))
            request.setExchangeId(AlphanumericCodec.encode(message.getString(100)));
        if (message.hasTag(15))
            request.setCurrency(AlphanumericCodec.encode(message.getString(15)));
        if (message.hasTag(167))
            request.setInstrumentType(instrumentType(message.getString(167)));
        ObjectArrayList<CustomAttribute> attributes = null;
        for (int i = 0; i < message.size(); i++) {
            if (message.tagAt(i) >= FIRST_CUSTOM_TAG) {
                MutableCustomAttribute attribute = new MutableCustomAttribute();
                attribute.setKey(message.tagAt(i));
                attribute.setValue(message.stringAt(i));
                if (attributes == null)
                    attributes = new ObjectArrayList<>();
                attributes.add(attribute);
            }
        }
        request.setAttributes(attributes);
    }

    protected static String required(Message message, int tag) {
        String value = message.getString(tag);
        if (value == null || value.isEmpty())
            throw new IllegalArgumentException("Required tag " + tag + " is missing");
        return value;
    }

    private static Side side(char value) {
        switch (value) {
            case '1': return Side.BUY;
            case '2': return Side.SELL;
            default: throw new IllegalArgumentException("Unsupported Side " + value);
        }
    }

    private static OrderType orderType(byte value) {
        switch (value) {
            case '1': return OrderType.MARKET;
            case '2': return OrderType.LIMIT;
            case '3': return OrderType.STOP;
            case '4': return OrderType.STOP_LIMIT;
            case 'X': return OrderType.CUSTOM;
            default: throw new IllegalArgumentException("Unsupported OrdType " + (char) value);
        }
    }

    private static TimeInForce timeInForce(byte value) {
        switch (value) {
            case '0': return TimeInForce.DAY;
            case '1': return TimeInForce.GOOD_TILL_CANCEL;
            case '3': return TimeInForce.IMMEDIATE_OR_CANCEL;
            case '6': return TimeInForce.GOOD_TILL_DATE;
            default: throw new IllegalArgumentException("Unsupported TimeInForce " + (char) value);
        }
    }

    private static InstrumentType instrumentType(String securityType) {
        switch (securityType) {
            case "CS": return InstrumentType.EQUITY;
            case "FXSPOT": return InstrumentType.FX;
            case "FUT": return InstrumentType.FUTURE;
            case "OPT": return InstrumentType.OPTION;
            default: return InstrumentType.valueOf(securityType);
        }
    }

    private void remember(long sourceId, CharSequence orderId, long quantity) {
        orders.put(key(sourceId, orderId), new OrderInfo(quantity));
    }

    private static String key(long sourceId, CharSequence orderId) {
        return sourceId + ":" + orderId;
    }

    // ---------------------------------------------------------------- events to execution reports

    @Override
    public void onOrderPendingNewEvent(OrderPendingNewEvent event) {
        sendExecutionReport(event, 'A', null);
    }

    @Override
    public void onOrderNewEvent(OrderNewEvent event) {
        sendExecutionReport(event, '0', null);
    }

    @Override
    public void onOrderRejectEvent(OrderRejectEvent event) {
        sendExecutionReport(event, '8', event.getReason());
    }

    @Override
    public void onOrderPendingCancelEvent(OrderPendingCancelEvent event) {
        sendExecutionReport(event, '6', null);
    }

    @Override
    public void onOrderCancelEvent(OrderCancelEvent event) {
        sendExecutionReport(event, '4', event.getReason());
    }

    @Override
    public void onOrderCancelRejectEvent(OrderCancelRejectEvent event) {
        sendEventCancelReject(event, true, event.getReason());
    }

    @Override
    public void onOrderPendingReplaceEvent(OrderPendingReplaceEvent event) {
        sendExecutionReport(event, 'E', null);
    }

    @Override
    public void onOrderReplaceEvent(OrderReplaceEvent event) {
        sendExecutionReport(event, '5', null);
    }

    @Override
    public void onOrderReplaceRejectEvent(OrderReplaceRejectEvent event) {
        sendEventCancelReject(event, false, event.getReason());
    }

    @Override
    public void onOrderTradeReportEvent(OrderTradeReportEvent event) {
        if (startExecutionReport(event, 'F', null)) {
            builder.addDecimal64(31, event.getTradePrice()).addDecimal64(32, event.getTradeQuantity());
            if (event.hasCommission())
                builder.addDecimal64(12, event.getCommission());
            send(sessionOf(event));
        }
    }

    @Override
    public void onOrderTradeCancelEvent(OrderTradeCancelEvent event) {
        sendExecutionReport(event, 'H', null);
    }

    @Override
    public void onOrderTradeCorrectEvent(OrderTradeCorrectEvent event) {
        if (startExecutionReport(event, 'G', null)) {
            builder.addDecimal64(31, event.getTradePrice()).addDecimal64(32, event.getTradeQuantity());
            send(sessionOf(event));
        }
    }

    @Override
    public void onOrderStatusEvent(OrderStatusEvent event) {
        sendExecutionReport(event, 'I', null);
    }

    @Override
    public void onOrderRestateEvent(OrderRestateEvent event) {
        sendExecutionReport(event, 'D', null);
    }

    private void sendExecutionReport(OrderEvent event, char execType, CharSequence text) {
        if (startExecutionReport(event, execType, text))
            send(sessionOf(event));
    }

    /** Starts the execution report in the builder; false when the event is not for a client of this gateway. */
    private boolean startExecutionReport(OrderEvent event, char execType, CharSequence text) {
        if (sessionOf(event) < 0)
            return false;
        String key = key(event.getDestinationId(), event.getOrderId());
        OrderInfo info = orders.get(key);
        String cancelClOrdId = execType == '4' ? cancelClOrdIds.remove(key) : null;
        OrderStatus status = event.getOrderStatus();
        long cumulative = event.hasCumulativeQuantity() ? event.getCumulativeQuantity() : Decimal64Utils.ZERO;
        boolean done = status == OrderStatus.COMPLETELY_FILLED || status == OrderStatus.CANCELED || status == OrderStatus.REJECTED;
        long leaves = done || info == null ? Decimal64Utils.ZERO : Decimal64Utils.subtract(info.quantity, cumulative);
        if (Decimal64Utils.isLess(leaves, Decimal64Utils.ZERO))
            leaves = Decimal64Utils.ZERO;
        startMessage("8")
            .addString(37, event.hasExternalOrderId() ? event.getExternalOrderId() : event.getOrderId())
            .addString(11, cancelClOrdId != null ? cancelClOrdId : event.getOrderId());
        if (execType == '4')
            builder.addString(41, event.getOrderId());
        if (event instanceof OrderTradeEvent && ((OrderTradeEvent) event).hasEventId())
            builder.addString(17, ((OrderTradeEvent) event).getEventId());
        else
            builder.startField(17).appendString("E").appendLong(nextExecId++).endField();
        builder.addByte(150, (byte) execType).addByte(39, (byte) ordStatus(status));
        if (event.hasSide())
            builder.addByte(54, event.getSide() == Side.BUY ? (byte) '1' : (byte) '2');
        if (event.hasSymbol())
            builder.addString(55, event.getSymbol());
        builder.addDecimal64(151, leaves).addDecimal64(14, cumulative);
        if (event.hasAveragePrice())
            builder.addDecimal64(6, event.getAveragePrice());
        builder.addTimestamp(60, event.hasTimestamp() ? event.getTimestamp() : context.getClock().time());
        if (text != null)
            builder.addString(58, text);
        if (done)
            orders.remove(key);
        return true;
    }

    private void sendEventCancelReject(OrderEvent event, boolean cancel, CharSequence reason) {
        long sessionId = sessionOf(event);
        if (sessionId >= 0) {
            String clOrdId = cancel ? cancelClOrdIds.remove(key(event.getDestinationId(), event.getOrderId())) : null;
            CharSequence origClOrdId = cancel || !event.hasCorrelationOrderId() ? event.getOrderId() : event.getCorrelationOrderId();
            sendCancelReject(sessionId, clOrdId != null ? clOrdId : event.getOrderId(), origClOrdId, cancel, reason);
        }
    }

    private void sendCancelReject(long sessionId, CharSequence clOrdId, CharSequence origClOrdId, boolean cancel, CharSequence reason) {
        startMessage("9").addString(37, "NONE")
            .addString(11, clOrdId == null ? "NONE" : clOrdId).addString(41, origClOrdId == null ? "NONE" : origClOrdId)
            .addByte(39, (byte) '8').addByte(434, cancel ? (byte) '1' : (byte) '2');
        if (reason != null)
            builder.addString(58, reason);
        send(sessionId);
    }

    private void sendReject(long sessionId, CharSequence clOrdId, String reason) {
        startMessage("8").addString(37, "NONE").addString(11, clOrdId == null ? "NONE" : clOrdId)
            .startField(17).appendString("E").appendLong(nextExecId++).endField()
            .addByte(150, (byte) '8').addByte(39, (byte) '8').addString(55, "NA").addByte(54, (byte) '1')
            .addInt(151, 0).addInt(14, 0).addString(58, reason);
        send(sessionId);
    }

    /** Starts a message of this type in the builder, for {@link #send(long)}. */
    protected MessageBuilder startMessage(String msgType) {
        return builder.wrap(outBuffer).addString(35, msgType);
    }

    private long sessionOf(OrderEvent event) {
        return sessionByCompId.get(event.getDestinationId());
    }

    /** Hands the message in the builder to the transport thread, for the session's current connection. */
    protected void send(long sessionId) {
        send(FixGatewayServer.DATA_MESSAGE_TYPE, sessionId);
    }

    private void send(int type, long sessionId) {
        int length = builder.size();
        int offset;
        while ((offset = outQueue.claim(type, length + 16)) < 0)
            Thread.yield();
        AtomicBuffer record = outQueue.buffer();
        record.putLong(offset + 8, 0);
        record.putLong(offset + 16, sessionId);
        record.putBytes(offset + 24, outBuffer, 0, length);
        outQueue.commit(offset);
    }

    private static char ordStatus(OrderStatus status) {
        if (status == null)
            return '0';
        switch (status) {
            case PENDING_NEW: return 'A';
            case PARTIALLY_FILLED: return '1';
            case COMPLETELY_FILLED: return '2';
            case PENDING_CANCEL: return '6';
            case CANCELED: return '4';
            case PENDING_REPLACE: return 'E';
            case REJECTED: return '8';
            default: return '0';
        }
    }

    private static final class OrderInfo {
        final long quantity;

        OrderInfo(long quantity) {
            this.quantity = quantity;
        }
    }
}
