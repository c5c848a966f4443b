/*
 * Exercises the algorithm backtest. Two tests write a small text data store, one order request and
 * an expected output into a temp directory, then run AlgorithmBacktest in process; the run reduces
 * each output message to its type and symbol and compares the result with output.expected.txt line
 * by line. One test checks the time merge of MergedTickCursor on in-memory sources. Another starts
 * AlgorithmBacktestApp in a child JVM against a home config that adds a second algorithm.
 */
package lansaren.ember.algorithm.backtest;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import lansaren.ember.algorithm.backtest.testalgo.TestAlgorithmFactory;
import lansaren.ember.app.ChildJvm;
import lansaren.qsrv.hf.pub.InstrumentMessage;
import lansaren.qsrv.hf.tickdb.pub.query.InstrumentMessageSource;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AlgorithmBacktestTest {
    /**
     * Six lines in output order, each a type plus a symbol, with null where the message has no
     * symbol: node status, the two securities, both bbo packages and finally the order request.
     */
    private static final List<String> EXPECTED = Arrays.asList(
        "NodeStatusEvent null", "CurrencyUpdate BTCUSD", "EquityUpdate AAPL",
        "PackageHeader BTCUSD", "PackageHeader BTCUSD", "OrderNewRequest BTCUSD");

    @TempDir
    Path dir;

    /** A market message and a trade message of the same time: the market message goes first. */
    @Test
    void matchingCasePasses() throws Exception {
        run(EXPECTED);
        // Index 5, the sixth line, is the order request. output.actual.txt keeps the full message
        // JSON, so the limit price from the input journal is still there.
        assertTrue(Files.readAllLines(dir.resolve("case/output.actual.txt")).get(5).contains("\"limitPrice\":\"100.5\""));
    }

    @Test
    void changedExpectedLineFailsWithItsNumber() throws Exception {
        List<String> expected = Arrays.asList(EXPECTED.get(0), EXPECTED.get(1), EXPECTED.get(2), EXPECTED.get(3), EXPECTED.get(5), EXPECTED.get(4));
        AssertionError error = assertThrows(AssertionError.class, () -> run(expected));
        assertTrue(error.getMessage().startsWith("Line 5 doesn't match"), error.getMessage());
    }

    /** The first source's three messages come before the second source's one. */
    @Test
    void mergedSourcesComeInTimeOrder() {
        List<Long> times = new ArrayList<>();
        // cursor.next() returns null once both sources are drained. Each timestamp is read before
        // the next call because the sources reuse their message.
        try (MergedTickCursor cursor = new MergedTickCursor(source(1, 2, 3), source(10))) {
            for (InstrumentMessage message; (message = cursor.next()) != null; )
                times.add(message.getTimeStampMs());
        }
        assertEquals(Arrays.asList(1L, 2L, 3L, 10L), times);
    }

    /** Each algorithm's before.js sets a parameter that the other algorithm must not start with. */
    @Test
    void algorithmStartsWithoutAnotherAlgorithmsParameters() throws Exception {
        Path home = Files.createDirectories(dir.resolve("home"));
        // The home config pulls in the distribution's ember.conf by absolute path and adds
        // TESTALGO2 as the default algorithm settings merged with the test factory.
        Files.write(home.resolve("ember.conf"), Arrays.asList(
            "include \"" + new File("src/main/dist/tbhome/ember.conf").getAbsolutePath() + "\"",
            "algorithms.TESTALGO2: ${default} { factory = " + TestAlgorithmFactory.class.getName() + " }"));
        // If one algorithm's parameters carried over into the other's start, the second before.js
        // would find calendarStreamKey already set and throw.
        for (String algo : Arrays.asList("TESTALGO", "TESTALGO2")) {
            Files.write(Files.createDirectories(dir.resolve("tests").resolve(algo)).resolve("before.js"), Arrays.asList(
                "if (params.calendarStreamKey != null) throw new Error('calendarStreamKey ' + params.calendarStreamKey);",
                "params.calendarStreamKey = testCase;"));
        }
        // Arguments after -- go to the app. The value from stop(false) must be 0, and the child's
        // output becomes the failure message.
        try (ChildJvm app = new ChildJvm(AlgorithmBacktestApp.class, "-Dember.home=" + home, "--", "-testDir", dir.resolve("tests").toString())) {
            assertEquals(0, app.stop(false), app.output());
        }
    }

    /** A source that reuses one message, as a TimeBase cursor does. */
    private static InstrumentMessageSource source(long... times) {
        InstrumentMessage message = new InstrumentMessage();
        return new InstrumentMessageSource() {
            private int next;

            @Override
            public boolean next() {
                // Returns false once every given time has been used; an empty argument list gives
                // a source that yields nothing.
                if (next == times.length)
                    return false;
                // Overwrites the one shared message, so anything still holding the previous
                // message sees the new time.
                message.setTimeStampMs(times[next++]);
                return true;
            }

            @Override
            public InstrumentMessage getMessage() {
                return message;
            }

            @Override
            public void close() {
            }
        };
    }

    private void run(List<String> expected) throws Exception {
        Path tb = Files.createDirectories(dir.resolve("tb"));
        // BTCUSD as a Currency and AAPL as an Equity produce the CurrencyUpdate and EquityUpdate
        // lines.
        Files.write(tb.resolve("securities.txt"), Arrays.asList(
            "{\"time\":\"2025-12-16\",\"type\":\"Currency\",\"symbol\":\"BTCUSD\",\"baseCurrency\":\"BTC\",\"currency\":840}",
            "{\"time\":\"2025-12-16\",\"type\":\"Equity\",\"symbol\":\"AAPL\",\"currency\":\"USD\"}"));
        // A bid quote and, one second later, a trade whose timestamp equals that of the order
        // request in the input journal.
        Files.write(tb.resolve("bbo.txt"), Arrays.asList(
            "{\"time\":\"2025-12-16 16:00:00\",\"type\":\"PackageHeader\",\"symbol\":\"BTCUSD\",\"entries\":[{\"type\":\"L1Entry\",\"side\":\"BID\",\"price\":\"100.25\",\"size\":\"2\"}]}",
            "{\"time\":\"2025-12-16 16:00:01\",\"type\":\"PackageHeader\",\"symbol\":\"BTCUSD\",\"entries\":[{\"type\":\"TradeEntry\",\"price\":\"100.75\",\"size\":\"1\"}]}"));
        Path testCase = Files.createDirectories(dir.resolve("case"));
        // One limit order to TESTALGO. Its timestamp equals that of the trade package, which
        // matchingCasePasses relies on to show the market message first.
        Files.write(testCase.resolve("input.journal.json"), Arrays.asList("{\"messages\":[{\"$type\":\"OrderNewRequest\",\"destinationId\":\"TESTALGO\","
            + "\"sourceId\":\"CLIENT\",\"timestamp\":\"2025-12-16T16:00:01Z\",\"orderId\":\"1\",\"limitPrice\":\"100.5\",\"orderType\":\"LIMIT\","
            + "\"quantity\":\"1\",\"side\":\"BUY\",\"symbol\":\"BTCUSD\"}]}"));
        Files.write(testCase.resolve("output.expected.txt"), expected);

        // The run uses the simulator, with the whole bbo stream as market data.
        TestParameters parameters = new TestParameters();
        parameters.useSimulator = true;
        parameters.marketDataSubscription = "select * from bbo";
        // Reduces each output JSON line to its $type (or type) and its symbol, for example
        // "OrderNewRequest BTCUSD"; a message without a symbol gives its type followed by "null".
        parameters.outputTransformer = line -> {
            JsonObject json = JsonParser.parseString(line).getAsJsonObject();
            String type = json.has("$type") ? json.get("$type").getAsString() : json.get("type").getAsString();
            return type + " " + (json.has("symbol") ? json.get("symbol").getAsString() : null);
        };
        File caseDir = testCase.toFile();
        // The name "case" matches the directory created above, which holds the input and expected
        // files and receives output.actual.txt.
        new AlgorithmBacktest(new AlgorithmBacktestContext("case", 1000, "TESTALGO", new TestAlgorithmFactory(),
            tb.toUri().toString(), caseDir, parameters)).run();
    }
}
