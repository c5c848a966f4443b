package lansaren.ember.algorithm.backtest;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import lansaren.ember.algorithm.backtest.testalgo.TestAlgorithmFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AlgorithmBacktestTest {
    private static final List<String> EXPECTED = Arrays.asList(
        "NodeStatusEvent null", "CurrencyUpdate BTCUSD", "EquityUpdate AAPL",
        "PackageHeader BTCUSD", "PackageHeader BTCUSD", "OrderNewRequest BTCUSD");

    @TempDir
    Path dir;

    /** A market message and a trade message of the same time: the market message goes first. */
    @Test
    void matchingCasePasses() throws Exception {
        run(EXPECTED);
        assertTrue(Files.readAllLines(dir.resolve("case/output.actual.txt")).get(5).contains("\"limitPrice\":\"100.5\""));
    }

    @Test
    void changedExpectedLineFailsWithItsNumber() throws Exception {
        List<String> expected = Arrays.asList(EXPECTED.get(0), EXPECTED.get(1), EXPECTED.get(2), EXPECTED.get(3), EXPECTED.get(5), EXPECTED.get(4));
        AssertionError error = assertThrows(AssertionError.class, () -> run(expected));
        assertTrue(error.getMessage().startsWith("Line 5 doesn't match"), error.getMessage());
    }

    private void run(List<String> expected) throws Exception {
        Path tb = Files.createDirectories(dir.resolve("tb"));
        Files.write(tb.resolve("securities.txt"), Arrays.asList(
            "{\"time\":\"2025-12-16\",\"type\":\"Currency\",\"symbol\":\"BTCUSD\",\"baseCurrency\":\"BTC\",\"currency\":840}",
            "{\"time\":\"2025-12-16\",\"type\":\"Equity\",\"symbol\":\"AAPL\",\"currency\":\"USD\"}"));
        Files.write(tb.resolve("bbo.txt"), Arrays.asList(
            "{\"time\":\"2025-12-16 16:00:00\",\"type\":\"PackageHeader\",\"symbol\":\"BTCUSD\",\"entries\":[{\"type\":\"L1Entry\",\"side\":\"BID\",\"price\":\"100.25\",\"size\":\"2\"}]}",
            "{\"time\":\"2025-12-16 16:00:01\",\"type\":\"PackageHeader\",\"symbol\":\"BTCUSD\",\"entries\":[{\"type\":\"TradeEntry\",\"price\":\"100.75\",\"size\":\"1\"}]}"));
        Path testCase = Files.createDirectories(dir.resolve("case"));
        Files.write(testCase.resolve("input.journal.json"), Arrays.asList("{\"messages\":[{\"$type\":\"OrderNewRequest\",\"destinationId\":\"TESTALGO\","
            + "\"sourceId\":\"CLIENT\",\"timestamp\":\"2025-12-16T16:00:01Z\",\"orderId\":\"1\",\"limitPrice\":\"100.5\",\"orderType\":\"LIMIT\","
            + "\"quantity\":\"1\",\"side\":\"BUY\",\"symbol\":\"BTCUSD\"}]}"));
        Files.write(testCase.resolve("output.expected.txt"), expected);

        TestParameters parameters = new TestParameters();
        parameters.useSimulator = true;
        parameters.marketDataSubscription = "select * from bbo";
        parameters.outputTransformer = line -> {
            JsonObject json = JsonParser.parseString(line).getAsJsonObject();
            String type = json.has("$type") ? json.get("$type").getAsString() : json.get("type").getAsString();
            return type + " " + (json.has("symbol") ? json.get("symbol").getAsString() : null);
        };
        File caseDir = testCase.toFile();
        new AlgorithmBacktest(new AlgorithmBacktestContext("case", 1000, "TESTALGO", new TestAlgorithmFactory(),
            tb.toUri().toString(), caseDir, parameters)).run();
    }
}
