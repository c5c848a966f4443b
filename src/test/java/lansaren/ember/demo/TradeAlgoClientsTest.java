package lansaren.ember.demo;

import lansaren.ember.app.ChildJvm;
import lansaren.ember.server.EchoGatewayMain;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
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
            home.resolve("tb") + "\" }\npricing { factory = lansaren.ember.app.price.DefaultPricingServiceFactory, settings { fixedPrices = null, liveSubscription.streams = [md] } }\n").getBytes());
    }

    @AfterAll
    static void stopGateway() {
        gateway.close();
    }

    private static void tradeBitcoin() throws IOException {
        Files.write(home.resolve("tb/md.txt"), ("{\"time\":" + System.currentTimeMillis() + ",\"type\":\"PackageHeader\",\"symbol\":\"BTCUSD\"," +
            "\"packageType\":\"INCREMENTAL_UPDATE\",\"entries\":[{\"type\":\"TradeEntry\",\"price\":\"100.75\",\"size\":\"50\"}]}\n").getBytes());
    }

    @Test
    void sendsATenthOfTheTradedVolume() throws Exception {
        tradeBitcoin();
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

    /** The client's one session goes through a relay that keeps a copy of what the client sends. */
    @Test
    void clientsCountTheReportsOfTheirOrders() throws Exception {
        tradeBitcoin();
        final StringBuffer sent = new StringBuffer();
        try (ServerSocket relay = new ServerSocket(0);
             ChildJvm clients = new ChildJvm(TradeAlgoMultiClient.class, "-Dember.home=" + home, "--", "-count", "1",
                 "-basePort", String.valueOf(relay.getLocalPort()), "-interval", "20", "-symbols", "EUR/USD,BTCUSD")) {
            final Socket client = relay.accept();
            final Socket gateway = new Socket("localhost", port);
            pipe(gateway.getInputStream(), client.getOutputStream(), new StringBuffer());
            pipe(client.getInputStream(), gateway.getOutputStream(), sent);
            clients.until(".*TCLIENT1->LANSAREN logged on");
            Thread.sleep(500);
            assertEquals(0, clients.stop(true));
            final Matcher totals = Pattern.compile("Total sent: +(\\d+)\nTotal got : +(\\d+)\n").matcher(clients.output());
            assertTrue(totals.find(), clients.output());
            final long orders = Long.parseLong(totals.group(1));
            assertTrue(orders > 0 && Long.parseLong(totals.group(2)) >= orders, totals.group());
            assertFalse(clients.output().contains("Exception"), clients.output());
        }
        // EUR/USD has no price in the stream, so its orders carry none.
        final Matcher order = Pattern.compile("\u000135=D\u0001[^\n]*?\u000155=(EUR/USD|BTCUSD)\u0001[^\n]*?\u000110=").matcher(sent);
        final Set<String> symbols = new HashSet<>();
        while (order.find()) {
            symbols.add(order.group(1));
            assertFalse(order.group(1).equals("EUR/USD") && order.group().contains("\u000144="), order.group());
        }
        assertEquals(new HashSet<>(Arrays.asList("EUR/USD", "BTCUSD")), symbols);
    }

    private static void pipe(InputStream in, OutputStream out, StringBuffer copy) {
        final Thread thread = new Thread(() -> {
            final byte[] buffer = new byte[8192];
            try (OutputStream target = out) {
                for (int n; (n = in.read(buffer)) > 0; target.write(buffer, 0, n)) {
                    copy.append(new String(buffer, 0, n, StandardCharsets.ISO_8859_1));
                }
            } catch (IOException e) {
                // the other side closed
            }
        });
        thread.setDaemon(true);
        thread.start();
    }
}
