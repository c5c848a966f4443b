/*
 * Runs a whole server in this JVM: a FIX trade gateway for client TCLIENT1 on a free port, the
 * engine, and a SIM connector. Orders then go in through a FixTestClient. A limit order routed to
 * SIM must be acknowledged and then filled in full. A cancel and a replace of the already filled
 * order must each come back as a cancel reject.
 */
package lansaren.ember.service.gateway.trade.lansaren;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import lansaren.anvil.util.counter.NoOpCounterFactory;
import lansaren.efix.endpoint.state.SessionStatus;
import lansaren.ember.app.EmberApp;
import lansaren.ember.app.EmberConfig;
import lansaren.ember.app.EmberServer;
import lansaren.ember.app.ThreadFactories;
import lansaren.ember.server.FixTestClient;
import lansaren.ember.util.ConfigUtil;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.ServerSocket;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class FixTradeGatewayEngineTest {

    @Test
    void clientOrderIsFilledByTheSimConnectorThroughTheEngine(@TempDir Path work) throws Exception {
        int port;
        // Binding port 0 picks a free port; the socket closes before the gateway binds the same
        // number.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Set only when absent, so an ember.home given to the test JVM is kept.
        if (System.getProperty("ember.home") == null)
            System.setProperty("ember.home", work.toString());
        // Adds a SIM connector from its template and one FIX client, TCLIENT1, on the chosen port.
        // The trade gateway's senderCompId is LANSAREN, the target id FixTestClient logs on to.
        Config config = EmberConfig.resolve(ConfigFactory.parseString(
            "ember.work = \"" + work + "\"\n" +
            "messageBus = null\n" +
            "connectors.SIM = ${template.connector.sim}\n" +
            "gateways.clientdb { factory = lansaren.ember.service.gateway.clientdb.simple.SimpleGatewayClientDatabaseFactory\n" +
            "  settings.FIX = [ { senderCompId = TCLIENT1, port = " + port + " } ] }\n" +
            "gateways.trade.FIX { factory = lansaren.ember.service.gateway.trade.lansaren.LansarenTradeGatewayFactory\n" +
            "  settings.senderCompId = LANSAREN }\n"));
        ConfigUtil.init(config);
        EmberServer server = EmberApp.create(config, ThreadFactories.DEFAULT, NoOpCounterFactory.INSTANCE);
        server.open();
        try (FixTestClient client = new FixTestClient(port, "TCLIENT1", null)) {
            assertTrue(client.await(SessionStatus.APPLICATION_CONNECTED));
            // 59=0 is a day order and 76 (ExDestination) names SIM as the connector to route to.
            client.send("D", "11=B1|54=2|55=EUR/USD|38=7|40=2|44=1.1|59=0|76=SIM");
            // The acknowledgment shows all 7 open (151=7) and nothing executed yet (14=0).
            assertTrue(client.next().matches("35=8\\|37=.+\\|11=B1\\|17=.+\\|150=0\\|39=0\\|54=2\\|55=EUR/USD\\|151=7\\|14=0\\|.*"));
            // The fill shows 0 left and 7 executed, with last price 1.1 and last quantity 7.
            assertTrue(client.next().matches("35=8\\|37=.+\\|11=B1\\|17=.+\\|150=F\\|39=2\\|54=2\\|55=EUR/USD\\|151=0\\|14=7\\|.*\\|31=1.1\\|32=7\\|"));
            client.send("F", "11=C1|41=B1|54=2|55=EUR/USD|76=SIM");
            // 434=1 marks a reject of a cancel, 39=8 is rejected, and OrderID is NONE.
            assertTrue(client.next().matches("35=9\\|37=NONE\\|11=C1\\|41=B1\\|39=8\\|434=1\\|.*"), "a cancel reject names the cancel and the order");
            client.send("G", "11=R1|41=B1|54=2|55=EUR/USD|38=8|40=2|44=1.1|76=SIM");
            // 434=2 marks the reject as answering a replace.
            assertTrue(client.next().matches("35=9\\|37=NONE\\|11=R1\\|41=B1\\|39=8\\|434=2\\|.*"), "a replace reject names the replace and the order");
        } finally {
            // In finally so the server shuts down even when an assertion fails.
            server.close();
        }
    }
}
