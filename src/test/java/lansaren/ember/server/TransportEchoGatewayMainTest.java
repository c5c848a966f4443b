/*
 * Starts the transport echo gateway with one test client set and default parsed options. A
 * logged-on client must get its order back as a 35=D with the same body, and a logout request must
 * end with reason "Logout". An unknown CompID must be refused with a logout naming it.
 */
package lansaren.ember.server;

import lansaren.anvil.util.Disposable;
import lansaren.efix.endpoint.state.SessionStatus;
import lansaren.ember.service.gateway.clientdb.test.TestGatewayClientDatabaseFactory;

import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;
import org.junit.jupiter.api.Test;

import java.net.ServerSocket;

import static org.junit.jupiter.api.Assertions.*;

class TransportEchoGatewayMainTest {

    /**
     * Port 0 lets the operating system choose a free port; the socket is closed again and only the
     * number is returned.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    void echoesOrdersOfALoggedOnClientAndRefusesAnUnknownCompId() throws Exception {
        int port = freePort();
        try (Disposable gateway = TransportEchoGatewayMain.createEchoServer(null,
                TestGatewayClientDatabaseFactory.createClientSet("EG", null, port, "TCLIENT", 1), Thread::new,
                new DefaultParser().parse(new Options(), new String[0]))) {
            gateway.open();

            try (FixTestClient client = new FixTestClient(port, "TCLIENT1", null)) {
                assertTrue(client.await(SessionStatus.APPLICATION_CONNECTED));
                client.send("D", "11=A1|54=1|55=EUR/USD|38=100|40=2|44=1.25");
                // This gateway returns the order itself, not execution reports, with the body
                // fields in the order they were sent.
                assertEquals("35=D|11=A1|54=1|55=EUR/USD|38=100|40=2|44=1.25|", client.next());

                client.requestLogout();
                assertEquals("Logout", client.awaitDisconnect());
            }

            try (FixTestClient stranger = new FixTestClient(port, "TCLIENT9", null)) {
                // TCLIENT9 is not in the client set, so its logon is answered by a logout that
                // names the unknown SenderCompID.
                assertEquals("Logout: Unknown SenderCompID TCLIENT9", stranger.awaitDisconnect());
            }
        }
    }
}
