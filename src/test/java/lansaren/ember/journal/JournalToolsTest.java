/*
 * Helpers write ember.conf under ember.home, write message lists through the binary journal
 * writer, and capture what a tool prints to standard output. Each test runs one journal tool the
 * way a user would and checks its effect, mostly by comparing JSON dumps taken before and after.
 * config must run before write or json, since both take the Config it loads. Tools called without
 * a config argument are expected to read the ember.conf written last, which is why a test calls
 * config again for a second folder just before restoring into it. The orders batch is reused by
 * the compaction and debugger tests.
 */
package lansaren.ember.journal;

import com.epam.deltix.dfp.Decimal64Utils;
import com.typesafe.config.Config;
import lansaren.anvil.journal.Journal;
import lansaren.anvil.journal.JournalLoader;
import lansaren.anvil.journal.snapshot.JournalSnapshotSelector;
import lansaren.anvil.message.MutableSequenceReset;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.anvil.util.io.LockFile;
import lansaren.ember.app.EmberAppHelper;
import lansaren.ember.app.EmberAppInfo;
import lansaren.ember.app.EmberConfig;
import lansaren.ember.journal.compression.EmberArchiveToJson;
import lansaren.ember.journal.compression.EmberJournalCompressor;
import lansaren.ember.journal.compression.EmberJournalDecompressor;
import lansaren.ember.journal.probe.JournalProbeApp;
import lansaren.ember.journal.reader.EmberJsonJournalReader;
import lansaren.ember.journal.recover.EmberJournalRecoveryApp;
import lansaren.ember.journal.tf.JournalTransformer;
import lansaren.ember.journal.writer.EmberBinaryJournalWriter;
import lansaren.ember.message.trade.*;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Each journal tool run as a user would, on journals written here. */
public class JournalToolsTest {
    /**
     * Ids packed as alphanumeric longs: CLIENT sends the requests and receives the events, SIM the
     * reverse.
     */
    static final long CLIENT = AlphanumericCodec.encode("CLIENT");
    static final long SIM = AlphanumericCodec.encode("SIM");

    @TempDir
    Path temp;

    @BeforeAll
    public static void home() throws Exception {
        // An ember.home already given to the JVM is kept; otherwise a fresh temp folder is set
        // once, and every later test in the JVM shares it.
        if (System.getProperty("ember.home") == null) {
            System.setProperty("ember.home", Files.createTempDirectory("ember-home").toString());
        }
    }

    /** Points ember.conf at the journal folder (small partitions so that a journal spans several) and loads it. */
    public static Config config(Path journal, String extra) throws Exception {
        // createDirectories does nothing when the home folder already exists.
        Files.createDirectories(Paths.get(EmberAppInfo.HOME_DIR));
        // Replaces any earlier ember.conf; extra is appended as further config after the journal
        // block, such as a compaction block.
        Files.write(Paths.get(EmberAppInfo.HOME_DIR, "ember.conf"), ("journal { directory = \"" + journal +
                "\", segmentSize = 1024, partitionSize = 4096 }\n" + extra).getBytes());
        // Loaded after the write, so the returned Config names the new journal folder.
        return EmberConfig.load();
    }

    public static void write(Config config, List<?> messages) {
        // Closing the writer in try-with-resources ends the journal before any tool reads it.
        try (EmberBinaryJournalWriter writer = EmberAppHelper.createObjectJournalWriter(config)) {
            messages.forEach(writer::write);
        }
    }

    /**
     * With a null file name the converter's dump goes to System.out, which is captured here and
     * returned as a string.
     */
    static String json(Config config) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        // Autoflush, so nothing is left buffered when the bytes are read.
        System.setOut(new PrintStream(out, true));
        try {
            EmberJournalToJsonConverter.journalToJson(null, config);
        } finally {
            // Restored in finally, so a converter that throws does not leave later tests printing
            // into this buffer.
            System.setOut(console);
        }
        return out.toString();
    }

    /**
     * Feeds input to the tool as standard input, captures its standard output, restores both
     * streams, then echoes the captured text to the real console so it shows in the test log.
     */
    public static String run(String input, Runnable main) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        InputStream stdin = System.in;
        System.setOut(new PrintStream(out, true));
        System.setIn(new ByteArrayInputStream(input.getBytes()));
        try {
            main.run();
        } finally {
            System.setOut(console);
            System.setIn(stdin);
        }
        console.print(out);
        return out.toString();
    }

    /**
     * Like Runnable but allowed to throw checked exceptions; main wraps one in a Runnable that
     * rethrows them as RuntimeException, so a tool's main can be passed to run.
     */
    interface Main {
        void run() throws Exception;
    }

    static Runnable main(Main main) {
        return () -> {
            try {
                main.run();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        };
    }

    /**
     * A limit order at price 100 from CLIENT to SIM. The timestamp is fixed, so dumps of the same
     * messages compare equal as text.
     */
    static MutableOrderNewRequest order(String orderId, Side side, int quantity, String symbol) {
        MutableOrderNewRequest request = new MutableOrderNewRequest();
        request.setSourceId(CLIENT);
        request.setDestinationId(SIM);
        request.setOrderId(orderId);
        request.setSide(side);
        request.setQuantity(Decimal64Utils.fromLong(quantity));
        request.setLimitPrice(Decimal64Utils.fromLong(100));
        request.setOrderType(OrderType.LIMIT);
        request.setSymbol(symbol);
        request.setTimestamp(1_700_000_000_000L);
        return request;
    }

    /**
     * Every event carries AAPL and BUY whatever order it belongs to, so MSFT appears only in the
     * new-order requests.
     */
    static <E extends MutableOrderEvent> E event(E event, String orderId) {
        event.setSourceId(SIM);
        event.setDestinationId(CLIENT);
        event.setOrderId(orderId);
        event.setSymbol("AAPL");
        event.setSide(Side.BUY);
        event.setTimestamp(1_700_000_001_000L);
        return event;
    }

    /**
     * With quantity 4 against an order of 10, the status stays PARTIALLY_FILLED and the order
     * remains open.
     */
    static MutableOrderTradeReportEvent trade(String orderId, String eventId, int quantity) {
        MutableOrderTradeReportEvent trade = event(new MutableOrderTradeReportEvent(), orderId);
        trade.setEventId(eventId);
        trade.setTradeQuantity(Decimal64Utils.fromLong(quantity));
        trade.setTradePrice(Decimal64Utils.fromLong(100));
        trade.setOrderStatus(OrderStatus.PARTIALLY_FILLED);
        return trade;
    }

    /** Two orders: "1" gets a trade and stays open; "2" is cancelled. */
    public static List<Object> orders(int count) {
        List<Object> messages = new ArrayList<>();
        // Seven messages per index, with the index appended to each order id: a count of 3 gives
        // orders 1-0 to 1-2 and 2-0 to 2-2, trades T0 to T2, and 21 messages.
        for (int i = 0; i < count; i++) {
            messages.add(order("1-" + i, Side.BUY, 10, "AAPL"));
            messages.add(event(new MutableOrderNewEvent(), "1-" + i));
            messages.add(trade("1-" + i, "T" + i, 4));
            messages.add(order("2-" + i, Side.SELL, 5, "MSFT"));
            messages.add(event(new MutableOrderNewEvent(), "2-" + i));
            MutableOrderCancelRequest cancel = new MutableOrderCancelRequest();
            cancel.setSourceId(CLIENT);
            cancel.setDestinationId(SIM);
            cancel.setOrderId("2-" + i);
            cancel.setTimestamp(1_700_000_002_000L);
            messages.add(cancel);
            messages.add(event(new MutableOrderCancelEvent(), "2-" + i));
        }
        return messages;
    }

    @Test
    void jsonRoundTripGivesTheSameMessages() throws Exception {
        // Three batches are dumped to a file, loaded into a second journal under copy, and dumped
        // again; the two texts must match.
        Config config = config(temp.resolve("journal"), "");
        write(config, orders(3));
        Path json = temp.resolve("journal.json");
        EmberJournalToJsonConverter.journalToJson(json.toString(), config);
        String before = new String(Files.readAllBytes(json));
        assertTrue(before.contains("\"1-2\"") && before.contains("MSFT"), before);

        Config copy = config(temp.resolve("copy"), "");
        // Only the JSON file is passed; the target journal comes from the ember.conf just written
        // for copy.
        EmberJournalFromJsonConverter.main(new String[]{json.toString()});
        assertEquals(before.trim(), json(copy).trim());
        // journal.json already exists from the first conversion, so converting into it again must
        // throw.
        assertThrows(Exception.class, () -> EmberJournalToJsonConverter.journalToJson(json.toString(), copy), "an existing file is kept");
    }

    @Test
    void downgradeAndUpgradeKeepTheMessages() throws Exception {
        Config config = config(temp.resolve("journal"), "");
        write(config, orders(2));
        String before = json(config);
        // The journal is rewritten in format version 23; the loader confirms that version, and the
        // current reader rejects it.
        EmberJournalDowngrader.downgradeJournal(config, 23);
        try (JournalLoader loader = new JournalLoader(temp.resolve("journal"), JournalSnapshotSelector.earliest())) {
            assertEquals(23, loader.version());
        }
        assertThrows(IllegalArgumentException.class, () -> EmberAppHelper.createObjectJournalReader(config));
        EmberJournalUpgrader.upgradeJournal(config);
        assertEquals(before, json(config));
        // The old journal is kept in the work folder under a name starting with journal_23_backup.
        assertTrue(Files.exists(Paths.get(EmberAppInfo.WORK_DIR).resolve("journal_23_backup")) ||
                Files.list(Paths.get(EmberAppInfo.WORK_DIR)).anyMatch(p -> p.getFileName().toString().startsWith("journal_23_backup")));
    }

    @Test
    void fixerRepairsSequencesGoingBackwards() throws Exception {
        Config config = config(temp.resolve("journal"), "");
        List<Object> messages = orders(1);
        // Sequences become 10, 11, 12, 13, 4, 5, 6, so the fifth message goes back from 13 to 4
        // and the JSON dump refuses the journal.
        for (int i = 0; i < messages.size(); i++) ((MutableTradeApiMessage) messages.get(i)).setSequence(i < 4 ? 10 + i : i);
        write(config, messages);
        assertThrows(IllegalArgumentException.class, () -> json(config));
        // The "y" line answers the fixer's confirmation prompt on standard input.
        String out = run("y\n", main(() -> EmberJournalFixer.main(new String[0])));
        assertTrue(out.contains("FIXED"), out);
        String fixed = json(config);
        assertTrue(fixed.contains("\"sequence\":13"), fixed);
    }

    @Test
    void compressorDecompressorAndArchiveToJson() throws Exception {
        Config config = config(temp.resolve("journal"), "");
        // Twenty batches, 140 messages, span several of the small partitions.
        write(config, orders(20));
        String before = json(config);
        EmberJournalCompressor.main(new String[0]);
        // The archive is expected in the folder that holds the journal folder.
        Path archive = temp.resolve(EmberJournalCompressor.ARCHIVE_FILE_NAME);
        assertTrue(Files.size(archive) > 256);

        Config restored = config(temp.resolve("restored"), "");
        // With no arguments the decompressor restores into the journal named by the latest
        // ember.conf, the restored folder.
        EmberJournalDecompressor.main(new String[0]);
        assertEquals(before, json(restored));

        String home = System.getProperty("ember.home");
        // Two runs: the whole archive into all.json, then only order 2-7 into one.json.
        for (String[] args : new String[][]{{archive.toString(), temp.resolve("all.json").toString()}, {archive.toString(), temp.resolve("one.json").toString(), "2-7"}}) {
            try {
                EmberArchiveToJson.main(args);
            } finally {
                // ember.home is put back after each run, so later helpers write ember.conf in the
                // same home.
                System.setProperty("ember.home", home);
            }
        }
        String one = new String(Files.readAllBytes(temp.resolve("one.json")));
        assertEquals(before.trim(), new String(Files.readAllBytes(temp.resolve("all.json"))).trim());
        assertTrue(one.contains("\"2-7\"") && !one.contains("\"2-6\""), one);
    }

    @Test
    void compressorIsRefusedWhileTheAppHoldsItsLock() throws Exception {
        Config config = config(temp.resolve("journal"), "");
        write(config, orders(1));
        // Holding the app's lock file makes the compressor throw IllegalStateException and leaves
        // no archive.
        try (LockFile app = new LockFile(EmberAppInfo.LOCK_FILE)) {
            assertThrows(IllegalStateException.class, () -> EmberJournalCompressor.main(new String[0]));
        }
        assertFalse(Files.exists(temp.resolve(EmberJournalCompressor.ARCHIVE_FILE_NAME)));
    }

    @Test
    void jsonReaderEndsAnEmptyFile() throws Exception {
        Path empty = Files.createFile(temp.resolve("empty.json"));
        try (EmberJsonJournalReader reader = new EmberJsonJournalReader(empty.toFile())) {
            // The first read of an empty file returns null rather than throwing.
            assertNull(reader.read());
        }
    }

    @Test
    void probePrintsCreationTimeAndLastSequence() throws Exception {
        Path journal = temp.resolve("journal");
        Config config = config(journal, "");
        List<Object> messages = orders(1);
        MutableSequenceReset reset = new MutableSequenceReset();
        reset.setSequence(100);
        // After seven messages, a reset to 100 makes the next order sequence 101, which the probe
        // prints as the last sequence next to the creation time.
        messages.add(reset);
        messages.add(order("3", Side.BUY, 1, "AAPL"));
        write(config, messages);
        long created;
        try (JournalLoader loader = new JournalLoader(journal, JournalSnapshotSelector.latest())) {
            created = loader.creationTime();
        }
        assertEquals(created + "   101", run("", main(() -> JournalProbeApp.main(new String[]{journal.toString()}))).trim());
        // Without arguments the probe uses the journal from ember.conf, so it prints the same
        // line; a folder that does not exist prints zeros.
        assertEquals(created + "   101", run("", main(() -> JournalProbeApp.main(new String[0]))).trim());
        assertEquals("0   0", run("", main(() -> JournalProbeApp.main(new String[]{temp.resolve("none").toString()}))).trim());
    }

    @Test
    void recoveryCutsADamagedJournalAndAppendsTheCorrections() throws Exception {
        Path journal = temp.resolve("journal");
        Config config = config(journal, "");
        write(config, orders(20));
        List<Integer> partitions = Journal.partitions(journal);
        Path last = Journal.partitionFile(journal, partitions.get(partitions.size() - 1));
        try (FileChannel channel = FileChannel.open(last, StandardOpenOption.WRITE)) {
            // Cutting 7 bytes off the last partition damages its final message.
            channel.truncate(channel.size() - 7);
        }
        String out = run("", main(() -> EmberJournalRecoveryApp.main(new String[]{"--force", "--halt-trading", "--add-sequence", "500"})));
        // The first run reports CUT_SHORT and appends corrections; the dump then holds a sequence
        // delta of 500 and a "Post recovery" message.
        assertTrue(out.contains("CUT_SHORT") && out.contains("Recovery: OK") && out.contains("Correction: OK"), out);
        String after = json(config);
        assertTrue(after.contains("\"delta\":500") && after.contains("Post recovery"), after);
        // A second forced run finds nothing left to repair.
        assertTrue(run("", main(() -> EmberJournalRecoveryApp.main(new String[]{"--force"}))).contains("Summary: OK"));
        // The stream from Files.list holds an open directory handle, so it is closed by
        // try-with-resources.
        try (java.util.stream.Stream<Path> files = Files.list(temp)) {
            assertTrue(files.anyMatch(p -> p.getFileName().toString().startsWith("journal-recovery-") && Files.exists(p.resolve("recovery-report.txt"))));
        }
    }

    @Test
    void transformerDropsAndChangesMessages() throws Exception {
        Config config = config(temp.resolve("journal"), "");
        write(config, orders(2));
        Path script = temp.resolve("tf.js");
        // The script drops every trade report and renames every new-order request to IBM; since
        // MSFT appears only in requests, no message may still carry it.
        Files.write(script, ("function transform(m) {\n" +
                "  if (m instanceof Java.type('lansaren.ember.message.trade.OrderTradeReportEvent')) return null;\n" +
                "  if (m instanceof Java.type('lansaren.ember.message.trade.OrderNewRequest')) m.setSymbol('IBM');\n" +
                "  return m;\n}\n").getBytes());
        JournalTransformer.main(new String[]{script.toString(), temp.resolve("out").toString()});
        String out = json(config(temp.resolve("out"), ""));
        assertFalse(out.contains("\"T1\"") || out.contains("MSFT"), out);
        assertTrue(out.contains("IBM"), out);
    }
}
