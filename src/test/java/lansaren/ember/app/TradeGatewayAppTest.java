/*
 * Starts a server through ServerJvm in one temporary home. It also starts the trade gateway app in
 * a second JVM with its own home, whose config uses the server's Aeron directory instead of an
 * embedded driver. A FIX test client logs on as TCLIENT1 at the gateway's port and sends a limit
 * buy. It expects a new execution report and then a full fill at the server's fixed BTCUSD price.
 * A second test expects usage text and exit code 1 when two gateway names are given.
 */
package lansaren.ember.app;

import lansaren.efix.endpoint.state.SessionStatus;
import lansaren.ember.server.FixTestClient;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The FIX gateway in its own process joins a server through the server's Aeron driver and message bus. */
class TradeGatewayAppTest {

    @Test
    void fixOrderIsFilledThroughTheServer(@TempDir Path home, @TempDir Path gateway) throws Exception {
        // The port is found by opening and closing a server socket. The clientdb settings then
        // tell the gateway to listen there for TCLIENT1.
        final int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Files.write(gateway.resolve("ember.conf"), Arrays.asList(
            "aeron.driver { embedded = false, directory = \"" + home.resolve("aeron") + "\" }",
            "gateways.clientdb { factory = lansaren.ember.service.gateway.clientdb.simple.SimpleGatewayClientDatabaseFactory",
            "  settings.FIX = [ { senderCompId = TCLIENT1, port = " + port + " } ] }",
            "gateways.trade.FIX { factory = lansaren.ember.service.gateway.trade.lansaren.LansarenTradeGatewayFactory, settings.senderCompId = LANSAREN }"));
        try (ServerJvm server = new ServerJvm(home, "").start();
             ChildJvm app = new ChildJvm(TradeGatewayApp.class, "-Dember.home=" + gateway, "--", "FIX")) {
            // The client connects only after the gateway logs that its session is open.
            app.until(".*FIX gateway FIX opens 1 sessions.*");
            try (FixTestClient client = new FixTestClient(port, "TCLIENT1", null)) {
                assertTrue(client.await(SessionStatus.APPLICATION_CONNECTED), app::output);
                // Standard FIX tags: ClOrdID G1, Side 1 (buy), Symbol BTCUSD, OrderQty 3, OrdType
                // 2 (limit), Price 50000, TimeInForce 0 (day), ExecBroker 76 SIM as the
                // destination.
                client.send("D", "11=G1|54=1|55=BTCUSD|38=3|40=2|44=50000|59=0|76=SIM");
                // First report: ExecType 0 and OrdStatus 0 (new), with LeavesQty 151=3 still open.
                assertTrue(String.valueOf(client.next()).matches("35=8\\|37=.+\\|11=G1\\|17=.+\\|150=0\\|39=0\\|54=1\\|55=BTCUSD\\|151=3\\|.*"), app::output);
                // Second report: ExecType F (trade) and OrdStatus 2 (filled), CumQty 3, LastPx
                // 50000 and LastQty 3. The pattern ends the message after tag 32.
                assertTrue(String.valueOf(client.next()).matches("35=8\\|.*\\|11=G1\\|.*\\|150=F\\|39=2\\|.*\\|14=3\\|.*\\|31=50000\\|32=3\\|"), app::output);
            }
            assertEquals(0, app.stop(true), app::output);
        }
    }

    @Test
    void wrongArgumentCountPrintsUsageAndExits1(@TempDir Path home) throws Exception {
        // Two names after "--" make the wrong argument count.
        try (ChildJvm app = new ChildJvm(TradeGatewayApp.class, "-Dember.home=" + home, "--", "FIX", "FIX2")) {
            assertEquals(1, app.stop(false));
            assertTrue(app.output().startsWith("Trade Gateway Usage:"), app::output);
        }
    }
}
