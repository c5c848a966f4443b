package lansaren.ember.service.gateway.trade.lansaren;

import com.epam.deltix.dfp.Decimal64Utils;
import com.typesafe.config.ConfigFactory;

import lansaren.anvil.message.MutableNodeStatusEvent;
import lansaren.anvil.message.NodeStatus;
import lansaren.anvil.util.clock.SystemEpochClock;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.anvil.util.concurrent.buffer.SPSCRingBuffer;
import lansaren.anvil.util.concurrent.strategy.SleepingIdleStrategy;
import lansaren.anvil.util.counter.NoOpCounterFactory;
import lansaren.efix.endpoint.state.SessionStatus;
import lansaren.ember.message.trade.*;
import lansaren.ember.server.FixTestClient;
import lansaren.ember.service.Ember;
import lansaren.ember.service.gateway.authentication.GatewayAuthenticatorContext;
import lansaren.ember.service.gateway.authentication.simple.SimpleGatewayAuthenticatorFactory;
import lansaren.ember.service.gateway.clientdb.test.TestGatewayClientDatabaseFactory;
import lansaren.ember.service.gateway.trade.TradeGateway;
import lansaren.ember.service.gateway.trade.TradeGatewayContext;
import lansaren.ember.service.gateway.trade.TradeGatewayProxy;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class FixTradeGatewayTest {

    // SHA-256 of "secret"
    private static final String SECRET_HASH = "2bb80d537b1da3e38bd30361aa855686bde0eacd7162fef6a25fe97bf527a25b";

    private final BlockingQueue<Object> requests = new LinkedBlockingQueue<>();
    private int port;
    private TradeGateway gateway;

    @BeforeEach
    void start() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Ember ember = (Ember) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Ember.class},
            (proxy, method, args) -> requests.add(args[0]));
        SimpleGatewayAuthenticatorFactory authentication = new SimpleGatewayAuthenticatorFactory();
        authentication.init(ConfigFactory.parseString("users { TCLIENT1 = " + SECRET_HASH + " }"));
        authentication.create(new GatewayAuthenticatorContext(NoOpCounterFactory.INSTANCE, Thread::new, null)).open();

        LansarenTradeGatewayFactory factory = new LansarenTradeGatewayFactory();
        factory.setSenderCompId("LANSAREN");
        TradeGatewayContext context = new TradeGatewayContext("FIX", SystemEpochClock.INSTANCE, NoOpCounterFactory.INSTANCE, Thread::new,
            TestGatewayClientDatabaseFactory.createClientSet("FIX", null, port, "TCLIENT", 1), ember, ember, ember, null, authentication);
        gateway = new TradeGatewayProxy(factory.create(context), new SPSCRingBuffer(1 << 20), Thread::new,
            new SleepingIdleStrategy(100_000), NoOpCounterFactory.INSTANCE);
        gateway.open();
        MutableNodeStatusEvent leader = new MutableNodeStatusEvent();
        leader.setNodeStatus(NodeStatus.LEADER);
        gateway.onNodeStatusEvent(leader);
    }

    @AfterEach
    void stop() {
        gateway.close();
    }

    @Test
    void turnsOrdersIntoRequestsAndEventsIntoExecutionReports() throws Exception {
        try (FixTestClient client = new FixTestClient(port, "TCLIENT1", "secret")) {
            assertTrue(client.await(SessionStatus.APPLICATION_CONNECTED));
            client.send("D", "11=A1|1=Gold|54=1|55=BTCUSD|38=5|40=2|44=101.5|59=1|76=SIM|6002=00:10:00");

            OrderNewRequest order = (OrderNewRequest) requests.poll(5, TimeUnit.SECONDS);
            assertEquals("A1", order.getOrderId().toString());
            assertEquals("TCLIENT1", AlphanumericCodec.decode(order.getSourceId()));
            assertEquals("SIM", AlphanumericCodec.decode(order.getDestinationId()));
            assertEquals(Side.BUY, order.getSide());
            assertEquals(OrderType.LIMIT, order.getOrderType());
            assertEquals(TimeInForce.GOOD_TILL_CANCEL, order.getTimeInForce());
            assertEquals("101.5", Decimal64Utils.toString(order.getLimitPrice()));
            assertEquals(6002, order.getAttributes().get(0).getKey());

            MutableOrderNewEvent accepted = new MutableOrderNewEvent();
            setEvent(accepted, OrderStatus.NEW);
            gateway.onOrderNewEvent(accepted);
            assertTrue(client.next().matches("35=8\\|37=A1\\|11=A1\\|17=E1\\|150=0\\|39=0\\|54=1\\|55=BTCUSD\\|151=5\\|14=0\\|60=.*"));

            MutableOrderTradeReportEvent fill = new MutableOrderTradeReportEvent();
            setEvent(fill, OrderStatus.PARTIALLY_FILLED);
            fill.setEventId("T7");
            fill.setCumulativeQuantity(Decimal64Utils.fromLong(2));
            fill.setTradeQuantity(Decimal64Utils.fromLong(2));
            fill.setTradePrice(Decimal64Utils.parse("101.5"));
            gateway.onOrderTradeReportEvent(fill);
            assertTrue(client.next().matches("35=8\\|37=A1\\|11=A1\\|17=T7\\|150=F\\|39=1\\|54=1\\|55=BTCUSD\\|151=3\\|14=2\\|60=.*\\|31=101.5\\|32=2\\|"));

            client.send("F", "11=C1|41=A1|54=1|55=BTCUSD");
            OrderCancelRequest cancel = (OrderCancelRequest) requests.poll(5, TimeUnit.SECONDS);
            assertEquals("A1", cancel.getOrderId().toString());
            assertEquals("C1", cancel.getRequestId().toString());
            MutableOrderCancelEvent canceled = new MutableOrderCancelEvent();
            setEvent(canceled, OrderStatus.CANCELED);
            gateway.onOrderCancelEvent(canceled);
            assertTrue(client.next().startsWith("35=8|37=A1|11=C1|41=A1|17=E2|150=4|39=4|54=1|55=BTCUSD|151=0|"));

            client.send("D", "11=A2|54=3|55=BTCUSD|38=5");
            assertTrue(client.next().startsWith("35=8|37=NONE|11=A2|17=E3|150=8|39=8|"));
            assertTrue(requests.isEmpty());
        }
    }

    @Test
    void refusesAWrongPassword() throws Exception {
        try (FixTestClient client = new FixTestClient(port, "TCLIENT1", "guess")) {
            assertEquals("Logout: Wrong password", client.awaitDisconnect());
        }
    }

    @Test
    void logsClientsOutWhenTheNodeStopsLeading() throws Exception {
        try (FixTestClient client = new FixTestClient(port, "TCLIENT1", "secret")) {
            assertTrue(client.await(SessionStatus.APPLICATION_CONNECTED));
            MutableNodeStatusEvent follower = new MutableNodeStatusEvent();
            follower.setNodeStatus(NodeStatus.FOLLOWER);
            gateway.onNodeStatusEvent(follower);
            assertEquals("Logout: Node is not the leader", client.awaitDisconnect());
        }
    }

    private static void setEvent(MutableOrderEvent event, OrderStatus status) {
        event.setOrderId("A1");
        event.setDestinationId(AlphanumericCodec.encode("TCLIENT1"));
        event.setOrderStatus(status);
        event.setSide(Side.BUY);
        event.setSymbol("BTCUSD");
    }
}
