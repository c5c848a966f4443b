/*
 * Starts an echo gateway on a free port and logs a FixTestClient on as TCLIENT1. A new limit order
 * must be answered by a new-order report and then a full fill at its price. A cancel must get a
 * canceled report, and an unknown message type a business reject.
 */
package lansaren.ember.server;

import lansaren.anvil.util.counter.NoOpCounterFactory;
import lansaren.efix.endpoint.state.SessionStatus;
import lansaren.ember.service.gateway.clientdb.test.TestGatewayClientDatabaseFactory;
import lansaren.ember.service.gateway.echo.EchoGateway;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class EchoGatewayMainTest {

    @Test
    void fillsOrdersAndConfirmsCancels() throws Exception {
        int port = TransportEchoGatewayMainTest.freePort();
        EchoGateway gateway = EchoGatewayMain.createEchoServer(null, "localhost",
            TestGatewayClientDatabaseFactory.createClientSet("EG", null, port, "TCLIENT", 1), NoOpCounterFactory.INSTANCE, Thread::new);
        gateway.open();
        try (FixTestClient client = new FixTestClient(port, "TCLIENT1", null)) {
            assertTrue(client.await(SessionStatus.APPLICATION_CONNECTED));
            client.send("D", "11=A1|54=2|55=EUR/USD|38=100|40=2|44=1.25");
            assertTrue(client.next().startsWith("35=8|37=A1|11=A1|17=E1|150=0|39=0|54=2|55=EUR/USD|"));
            // The fill carries a transact time (60) that changes every run, so it is matched by a
            // pattern instead of a prefix.
            assertTrue(client.next().matches("35=8\\|37=A1\\|11=A1\\|17=E2\\|150=F\\|39=2\\|54=2\\|55=EUR/USD\\|60=.*\\|151=0\\|14=100\\|31=1.25\\|32=100\\|6=1.25\\|"));

            client.send("F", "11=C1|41=A1|54=2|55=EUR/USD");
            // ExecType and OrdStatus 4 mean canceled; the report keeps OrderID A1 and echoes the
            // cancel's ClOrdID C1.
            assertTrue(client.next().startsWith("35=8|37=A1|11=C1|17=E3|150=4|39=4|"));

            client.send("AB", "11=M1");
            // 35=j is a Business Message Reject; 372 echoes the refused type AB and 380=3 is the
            // unsupported-type reason.
            assertEquals("35=j|372=AB|380=3|58=Unsupported message type|", client.next());
        } finally {
            // Closed in finally so the gateway releases its port even when an assertion fails.
            gateway.close();
        }
    }
}
