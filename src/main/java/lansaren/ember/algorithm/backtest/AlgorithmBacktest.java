/*
 * Replays one backtest case and checks the result. Instrument definitions come from a TimeBase
 * "securities" stream, and market data comes from a TimeBase query. These are merged by timestamp
 * with trade messages from a JSON journal, and each message goes to an algorithm and an order
 * simulator that share a halted clock. run fixes the order: logging is redirected first so the
 * algorithm's log lands in the output file, then the node is made leader, then instruments are
 * sent, then the merged replay runs. Each event moves the clock forward and then pumps work until
 * nothing more is handled. The output is compared with the expected file only after the TimeBase,
 * the algorithm and logging are all closed.
 */
package lansaren.ember.algorithm.backtest;

import lansaren.anvil.message.MutableNodeStatusEvent;
import lansaren.anvil.message.NodeStatus;
import lansaren.anvil.util.LangUtil;
import lansaren.anvil.util.clock.HaltedEpochClock;
import lansaren.anvil.util.counter.NoOpCounterFactory;
import lansaren.anvil.util.io.IoUtil;
import lansaren.calendar.providers.timebase.TimebaseTradingCalendarProvider;
import lansaren.currency.xml.ResourceFileCurrencyMetadataProvider;
import lansaren.ember.app.EmberAppHelper;
import lansaren.ember.journal.reader.EmberJsonJournalReader;
import lansaren.ember.message.common.ApiMessage;
import lansaren.ember.service.EmptyInstrumentSnapshot;
import lansaren.ember.service.algorithm.Algorithm;
import lansaren.ember.service.algorithm.AlgorithmContext;
import lansaren.ember.service.algorithm.AlgorithmFactory;
import lansaren.ember.service.algorithm.impl.AlgorithmContextImpl;
import lansaren.ember.service.price.PlaybackPricingService;
import lansaren.ember.service.smd.InstrumentHandlerInvoker;
import lansaren.ember.util.CharSeqCounter;
import lansaren.ember.util.ErrorThrottlerManager;
import lansaren.gflog.Log;
import lansaren.gflog.LogConfig;
import lansaren.gflog.LogConfigurator;
import lansaren.gflog.LogFactory;
import lansaren.gflog.LogLevel;
import lansaren.gflog.Logger;
import lansaren.gflog.layout.Layout;
import lansaren.gflog.layout.TemplateLayoutFactory;
import lansaren.qsrv.hf.pub.InstrumentMessage;
import lansaren.qsrv.hf.pub.RawMessage;
import lansaren.qsrv.hf.tickdb.pub.DXTickDB;
import lansaren.qsrv.hf.tickdb.pub.DXTickStream;
import lansaren.qsrv.hf.tickdb.pub.SelectionOptions;
import lansaren.qsrv.hf.tickdb.pub.TickCursor;
import lansaren.qsrv.hf.tickdb.pub.TickDBFactory;
import lansaren.qsrv.hf.tickdb.pub.TickStream;
import lansaren.qsrv.hf.tickdb.pub.query.InstrumentMessageSource;
import lansaren.util.lang.StringUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;

class AlgorithmBacktest {

    private static final String SECURITIES_STREAM = "securities";

    /**
     * Shared by the simulator and the algorithm context. It moves only in adjustTimestamp, so
     * replay time is driven entirely by message timestamps.
     */
    private final HaltedEpochClock epochClock = new HaltedEpochClock();
    private final AlgorithmBacktestContext context;
    /**
     * These fields are set inside run and read by the helper methods, so the helpers are only
     * valid while run is executing.
     */
    private DXTickDB timebase;
    private Algorithm algorithm;
    private AlgorithmInvoker algorithmInvoker;
    private TimebaseTradingCalendarProvider calendarProvider;
    private PlaybackPricingService pricingService;
    private EmberSimulator simulator;
    private PrintWriter output;

    public AlgorithmBacktest(AlgorithmBacktestContext context) {
        this.context = context;
    }

    public void run() {
        configureLogging();

        // The case folder, the journal file and the expected-output file are prepared before
        // anything reads them.
        IoUtil.createDirectories(context.getDirectory().toString());
        IoUtil.createFile(context.getJournalFile());
        IoUtil.createFile(context.getEtalonFile());

        // The TimeBase is closed when this block ends, even though the field still refers to it
        // afterwards.
        try (DXTickDB timebase = TickDBFactory.createFromUrl(context.getTimebaseUrl())) {
            this.timebase = timebase;
            // A calendar provider is built only when the test parameters name a calendar stream;
            // otherwise the algorithm context gets null.
            this.calendarProvider = context.getCalendarStreamKey() != null ?
                    new TimebaseTradingCalendarProvider(timebase, context.getCalendarStreamKey()) :
                    null;
            this.pricingService = new PlaybackPricingService();

            Log log = LogFactory.getLog(context.getAlgorithmName());
            // The simulator logs under the algorithm's name, so its messages also go to the output
            // file that is compared later.
            this.simulator = new EmberSimulator(log, epochClock, context.isUseSimulator());

            // This must come after the simulator, pricing service, calendar provider and TimeBase
            // fields are set, because createAlgorithmContext reads them.
            final AlgorithmContext algorithmContext = createAlgorithmContext(context);

            AlgorithmFactory algorithmFactory = context.getAlgorithmFactory();
            try (Algorithm algorithm = algorithmFactory.create(algorithmContext)) {
                this.algorithm = algorithm;
                this.algorithmInvoker = new AlgorithmInvoker(algorithm);
                // The algorithm is opened before the TimeBase is opened and before it receives any
                // event.
                algorithm.open();
                timebase.open(true);

                simulator.setAlgorithm(algorithm);

                // The leader status goes out first, then the instrument definitions, and only then
                // the replayed trade and market messages.
                fireNodeLeaderEvent();
                fireInstrumentUpdates();

                mergeTradeAndMarketMessages();
            }
        } finally {
            unconfigureLogging();
        }

        // Reached only when the replay finished without throwing, so a failed run is never
        // compared.
        matchOutput();
    }

    /**
     * Wires the algorithm to the simulator, the halted clock, the playback pricing service, the
     * TimeBase and the calendar provider. It uses a fixed node name and id 0, no-op counters, a
     * sequence starting at 1 and a callback that does nothing.
     */
    private AlgorithmContext createAlgorithmContext(AlgorithmBacktestContext context) {
        Log log = LogFactory.getLog(context.getAlgorithmName());
        NoOpCounterFactory counterFactory = NoOpCounterFactory.INSTANCE;
        CharSeqCounter sequenceGenerator = new CharSeqCounter(1L);
        return new AlgorithmContextImpl(
                "NODE#1", context.getAlgorithmName(), 0L, log,
                simulator, null, epochClock, EmptyInstrumentSnapshot.INSTANCE,
                null, pricingService, timebase, null, null, counterFactory,
                sequenceGenerator, calendarProvider, new ResourceFileCurrencyMetadataProvider(), t -> {
                }, new ErrorThrottlerManager(), null, false, false);
    }

    /**
     * The same leader event is given to the simulator before the algorithm.
     */
    private void fireNodeLeaderEvent() {
        MutableNodeStatusEvent nodeStatusEvent = new MutableNodeStatusEvent();
        nodeStatusEvent.setNodeStatus(NodeStatus.LEADER);
        simulator.onNodeStatusEvent(nodeStatusEvent);
        algorithm.onNodeStatusEvent(nodeStatusEvent);
    }

    /**
     * Reads the whole securities stream from Long.MIN_VALUE onward. Each message is cast to
     * RawMessage and handed in turn to the simulator, the pricing service and the algorithm, so
     * all three know the instruments before replay starts.
     */
    private void fireInstrumentUpdates() {
        DXTickStream stream = timebase.getStream(SECURITIES_STREAM);
        long time = Long.MIN_VALUE;
        SelectionOptions options = new SelectionOptions(true, false);
        InstrumentHandlerInvoker invoker = new InstrumentHandlerInvoker(EmberAppHelper.createCurrencyMetadataProvider(timebase));

        try (TickCursor cursor = timebase.select(time, options,
                null, (CharSequence[]) null, new TickStream[]{stream})) {
            while (cursor.next()) {
                RawMessage message = (RawMessage) cursor.getMessage();
                invoker.invoke(message, simulator);
                invoker.invoke(message, pricingService);
                invoker.invoke(message, algorithm);
            }
        }
    }

    @SuppressFBWarnings(value = "EC_UNRELATED_TYPES_USING_POINTER_EQUALITY", justification = "No real harm, will be cleanup later")
    private void mergeTradeAndMarketMessages() {
        final String subscription = context.getSubscription();
        final String journalFileName = context.getJournalFile();
        final File file = new File(journalFileName);
        // Checked explicitly so a missing journal fails with the file named.
        if (!file.exists()) {
            throw new IllegalArgumentException("JSON journal file doesn't exist: " + file);
        }

        try (InstrumentMessageSource cursor = timebase.executeQuery(subscription)) {
            try (MergedTickCursor mergedTickCursor = new MergedTickCursor(cursor);
                 EmberJsonJournalReader jsonReader = new EmberJsonJournalReader(file)) {
                InstrumentMessage pricingMessage = null;
                ApiMessage tradeMessage = null;

                while (true) {
                    if (pricingMessage == null) {
                        pricingMessage = mergedTickCursor.next();
                    }

                    if (tradeMessage == null) {
                        tradeMessage = (ApiMessage) jsonReader.read();
                    }

                    // both sources exhausted
                    if (pricingMessage == tradeMessage) { //NOSONAR
                        break;
                    }

                    boolean feedPricingMessage = tradeMessage == null ||
                            (pricingMessage != null && tradeMessage.getTimestamp() >= pricingMessage.getTimeStampMs());
                    if (feedPricingMessage) {
                        fireMarketMessage(pricingMessage);
                        pricingMessage = null;
                    } else {
                        fireTradeMessage(tradeMessage);
                        tradeMessage = null;
                    }
                }
            }
        }
    }

    /**
     * The clock is advanced and pending work drained, then the trade is delivered, then work is
     * drained again.
     */
    private void fireTradeMessage(ApiMessage message) {
        adjustTimestamp(message.getTimestamp());

        algorithmInvoker.onTradeMessage(message);
        workCycle();
    }

    /**
     * The pricing service is fed before the algorithm sees the message, so any price the algorithm
     * queries already includes it.
     */
    private void fireMarketMessage(InstrumentMessage message) {
        adjustTimestamp(message.getTimeStampMs());

        pricingService.feed(message);
        algorithmInvoker.onMarketMessage(message);
        workCycle();
    }

    /**
     * Time may stay the same or move forward but never go back. With the clock at 2000, a message
     * stamped 1999 throws, while one stamped 2000 is accepted. Work is then run at the new time
     * before the message itself is delivered.
     */
    private void adjustTimestamp(long newTimestamp) {
        long timestamp = epochClock.time();
        if (newTimestamp < timestamp) {
            throw new IllegalArgumentException("Message with timestamp " + newTimestamp + " less than current " + timestamp);
        }

        epochClock.time(newTimestamp);
        workCycle();
    }

    /**
     * Each pass calls both the algorithm invoker and the simulator, and the loop ends only when a
     * single pass handles nothing in either of them.
     */
    private void workCycle() {
        while (true) {
            int handled = algorithmInvoker.work() + simulator.work();
            if (handled > 0) {
                continue;
            }
            return;
        }
    }

    private void matchOutput() {
        String etalonFile = context.getEtalonFile();
        String outputFile = context.getOutputFile();

        try (BufferedReader expectReader = new BufferedReader(new FileReader(etalonFile))) {
            try (BufferedReader actualReader = new BufferedReader(new FileReader(outputFile))) {
                String expectLine;
                String actualLine;
                int line = 0;
                expectLine = expectReader.readLine();
                while ((actualLine = actualReader.readLine()) != null) {
                    line++;
                    actualLine = transform(actualLine);
                    if (actualLine == null) {
                        continue;
                    }
                    if (!compare(expectLine, actualLine)) {
                        throw new AssertionError(
                                String.format("Line %s doesn't match%n\tExpect: %s%n\tActual: %s", line, expectLine, actualLine));
                    }
                    expectLine = expectReader.readLine();
                }

                if (!StringUtils.isEmpty(expectLine)) {
                    throw new AssertionError(String.format("Line %s is missing in actual output %n\t" + "Expect: %s", line, expectLine));
                }
            }
        } catch (IOException e) {
            // IOException is rethrown unchecked, so file problems fail the run instead of passing
            // silently.
            LangUtil.rethrowUnchecked(e);
        }
    }

    /**
     * Uses the comparator from the test parameters when one is set, otherwise exact string
     * equality.
     */
    private boolean compare(String expectLine, String actualLine) {
        if (context.getOutputComparator() != null) {
            return context.getOutputComparator().test(expectLine, actualLine);
        } else {
            return StringUtils.equals(expectLine, actualLine);
        }
    }

    /**
     * A transformer from the test parameters may rewrite a line or return null to skip it; without
     * one, lines pass through unchanged.
     */
    private String transform(String actualOutput) {
        if (context.getOutputTransformer() != null) {
            return context.getOutputTransformer().apply(actualOutput);
        } else {
            return actualOutput;
        }
    }

    /**
     * The algorithm's log (the algorithm and the simulator write to it) goes to the output file,
     * one message per line; other logs go to the console.
     */
    private void configureLogging() {
        try {
            // Opened with default options, so any earlier output file is overwritten for each run.
            output = new PrintWriter(Files.newBufferedWriter(Paths.get(context.getOutputFile())));
        } catch (IOException e) {
            throw LangUtil.rethrowUnchecked(e);
        }
        String name = context.getAlgorithmName();
        Layout console = new TemplateLayoutFactory().create();
        LogConfig config = new LogConfig();
        // Only messages at INFO and above reach this sink, and they are routed by an exact match
        // on the log name.
        config.addLogger(new Logger(LogLevel.INFO, (level, logName, thread, nanos, message) -> {
            if (name.equals(logName)) {
                output.println(message);
            } else {
                System.out.print(console.format(level, logName, thread, nanos, message));
            }
        }));
        LogConfigurator.configure(config);
    }

    /**
     * Logging is unconfigured before the writer is closed, so nothing writes to a closed stream.
     */
    private void unconfigureLogging() {
        LogConfigurator.unconfigure();
        output.close();
    }
}
