package lansaren.ember.demo;

import lansaren.ember.app.ChildJvm;
import lansaren.ember.server.EchoGatewayMain;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;

/** Both clients trade with an echo gateway of three sessions, run as its own process. */
class TradeAlgoClientsTest {

    @TempDir
    static Path home;

    private static int port;
    private static ChildJvm gateway;

    @BeforeAll
    static void startGateway() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        gateway = new ChildJvm(EchoGatewayMain.class, "--", "3", "localhost", String.valueOf(port));
        gateway.until(".*Node status: LEADER");
        Files.createDirectory(home.resolve("tb"));
        Files.write(home.resolve("ember.conf"), ("timebase { factory = lansaren.ember.service.timebase.TimebaseFactory, settings.url = \"file:" +
            home.resolve("tb") + "\" }\npricing { factory = lansaren.ember.app.price.FakePricingServiceFactory, settings.fixedPrices { \"EUR/USD\" = \"1.25\" } }\n").getBytes());
    }

    @AfterAll
    static void stopGateway() {
        gateway.close();
    }

    @Test
    void sendsATenthOfTheTradedVolume() throws Exception {
        Files.write(home.resolve("tb/md.txt"), ("{\"time\":" + System.currentTimeMillis() + ",\"type\":\"PackageHeader\",\"symbol\":\"BTCUSD\"," +
            "\"packageType\":\"INCREMENTAL_UPDATE\",\"entries\":[{\"type\":\"TradeEntry\",\"price\":\"100.75\",\"size\":\"50\"}]}\n").getBytes());
        try (ChildJvm client = new ChildJvm(TradeAlgoClient.class, "-Dtrace=true", "-Dember.home=" + home,
                "--", "-port", String.valueOf(port + 2), "-clientCompId", "TCLIENT3", "-marketDataStream", "md", "-interval", "50")) {
            final String order = client.until("O: .*\u000135=D\u0001.*");
            assertTrue(order.contains("\u000138=5\u000154="), order);
            assertTrue(order.contains("\u000155=BTCUSD\u0001"), order);
            assertTrue(order.contains("\u0001453=3\u0001448="), order);
            assertTrue(client.until("I: .*\u000135=8\u0001.*\u0001150=F\u0001.*").contains("\u000114=5\u0001"));
            assertEquals(0, client.stop(true));
        }
    }

    @Test
    void clientsCountTheReportsOfTheirOrders() throws Exception {
        try (ChildJvm clients = new ChildJvm(TradeAlgoMultiClient.class, "-Dember.home=" + home,
                "--", "-count", "2", "-basePort", String.valueOf(port), "-interval", "20")) {
            clients.until(".*TCLIENT[12]->LANSAREN logged on");
            clients.until(".*TCLIENT[12]->LANSAREN logged on");
            Thread.sleep(500);
            assertEquals(0, clients.stop(true));
            final Matcher totals = Pattern.compile("Total sent: +(\\d+)\nTotal got : +(\\d+)\n").matcher(clients.output());
            assertTrue(totals.find(), clients.output());
            final long sent = Long.parseLong(totals.group(1));
            assertTrue(sent > 0 && Long.parseLong(totals.group(2)) >= sent, totals.group());
        }
    }
}
