/*
 * Runs many simulated FIX 4.4 initiator sessions, each sending a randomly built single order to a
 * gateway at a fixed interval, with limit prices taken from a pricing service fed by a timebase.
 * main parses the command line and execute loads the config, opens the timebase and pricing
 * service, builds one session per client and spreads the sessions over worker runners, plus an
 * optional stats printer. Each session schedules its first order once it reaches
 * APPLICATION_CONNECTED; after that processTimers calls sendOrderNewRequestIfTime, which builds
 * the order through makeNewOrderRequest and appendCustomOrderTags and sends it through
 * sendAppMessage. All sessions and the stats printer share four AtomicLong counters, and the error
 * count becomes the process exit status after the shutdown signal.
 */
package lansaren.ember.demo;

import com.epam.deltix.dfp.Decimal64Utils;
import com.typesafe.config.Config;

import lansaren.anvil.util.BitUtil;
import lansaren.anvil.util.ByteSequence;
import lansaren.anvil.util.CharSequenceUtil;
import lansaren.anvil.util.ShutdownSignal;
import lansaren.anvil.util.TimeoutException;
import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.clock.EpochClock;
import lansaren.anvil.util.clock.SystemEpochClock;
import lansaren.anvil.util.concurrent.AbstractWorker;
import lansaren.anvil.util.concurrent.WorkerRunner;
import lansaren.anvil.util.concurrent.WorkerRunnerUtil;
import lansaren.anvil.util.concurrent.strategy.SleepingIdleStrategy;
import lansaren.efix.FixVersion;
import lansaren.efix.SessionId;
import lansaren.efix.SessionType;
import lansaren.efix.endpoint.connector.Connector;
import lansaren.efix.endpoint.connector.FailoverConnector;
import lansaren.efix.endpoint.connector.InitiatorConnector;
import lansaren.efix.endpoint.connector.channel.SocketOptions;
import lansaren.efix.endpoint.session.Session;
import lansaren.efix.endpoint.session.SessionContext;
import lansaren.efix.endpoint.state.SessionStatus;
import lansaren.efix.message.Header;
import lansaren.efix.message.Message;
import lansaren.efix.message.builder.MessageBuilder;
import lansaren.efix.message.field.MsgType;
import lansaren.ember.app.EmberAppHelper;
import lansaren.ember.app.EmberConfig;
import lansaren.ember.app.ThreadFactories;
import lansaren.ember.service.InstrumentSnapshot;
import lansaren.ember.service.price.api.PriceInfo;
import lansaren.ember.service.price.api.PricingService;
import lansaren.qsrv.hf.tickdb.pub.DXTickDB;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * @noinspection FieldCanBeLocal
 */
public class TradeAlgoMultiClient extends Session {

    /**
     * The stats printer reports only once more than this many milliseconds (10000) have passed
     * since its last report.
     */
    private static final long TIME_PRINT_INTERVAL_MILLIS = TimeUnit.SECONDS.toMillis(10);

    /**
     * Start time in milliseconds, written in base 32 and followed by a colon; each session appends
     * its own nextOrderId to it, so ClOrdIDs from different runs do not collide.
     */
    private static final String SHORT_UNIQUE_PREFIX = Long.toString(System.currentTimeMillis(), 32) + ':';

    /**
     * Each session has its own generator, seeded from nanoTime, so sessions do not share one
     * Random across runner threads.
     */
    private final Random rnd = new Random(System.nanoTime());
    private final String[] symbols;
    private final String password;
    private final String[] destinations;
    private final String exchange;
    private final long sendIntervalMs;
    private final int maxOrderQuantity;
    /**
     * The four counters are single instances created in execute and shared by every session; they
     * are atomic because sessions may run on different runner threads while the stats printer
     * reads them.
     */
    private final AtomicLong messagesSent;
    private final AtomicLong messagesGot;
    private final AtomicLong errorCount;
    private final AtomicLong sendTimeoutCounter;
    private final EpochClock timeSource = SystemEpochClock.INSTANCE;

    private final PricingService pricingService;

    /**
     * Time after which the next order is due; set when the session connects and then moved forward
     * by sendIntervalMs after each send.
     */
    private long nextSendMs;
    /**
     * Counter for this session only; the first order uses 1.
     */
    private long nextOrderId = 1;

    private TradeAlgoMultiClient(
        SessionContext context,
        String[] symbols,
        String password,
        long orderIntervalMs,
        AtomicLong messagesSent,
        AtomicLong messagesGot,
        AtomicLong errorCount,
        AtomicLong sendTimeoutCounter,
        String[] destinations,
        String exchange,
        int maxOrderQuantity,
        PricingService pricingService
    ) {
        super(context);

        this.symbols = symbols;
        this.password = password;
        this.sendIntervalMs = orderIntervalMs;
        this.messagesSent = messagesSent;
        this.messagesGot = messagesGot;
        this.errorCount = errorCount;
        this.sendTimeoutCounter = sendTimeoutCounter;
        this.destinations = destinations;
        this.exchange = exchange;
        this.maxOrderQuantity = maxOrderQuantity;
        this.pricingService = pricingService;
    }

    /**
     * On APPLICATION_CONNECTED the builder is pointed at messageBuffer, which sendOrderNewRequest
     * later sends from offset 0, and the first order is scheduled one interval ahead of now.
     */
    protected void onStatusUpdate(SessionStatus previous, SessionStatus current) {
        if (current == SessionStatus.APPLICATION_CONNECTED) {
            this.builder.wrap(messageBuffer);
            this.nextSendMs = timeSource.time() + sendIntervalMs;
        }
    }

    @Override
    protected void makeLogon(boolean resetSeqNum, MessageBuilder builder) {
        // The base logon fields are written first; tag 554 is added only when a non-empty password
        // was given.
        super.makeLogon(resetSeqNum, builder);

        if (!CharSequenceUtil.isEmptyOrNull(password)) {
            // PASSWORD = 554
            builder.addString(554, password);
        }
    }

    protected void onAppMessage(Header header, Message message) {
        // Every inbound application message is counted without being read; the count feeds the
        // "Got" rate and total.
        messagesGot.incrementAndGet();
    }

    protected void onError(Throwable e) {
        // A non-zero errorCount at shutdown makes main exit with status 1.
        errorCount.incrementAndGet();

        // Locking System.err keeps each client's header line and stack trace together when
        // sessions on different threads fail at the same time.
        synchronized (System.err) {
            System.err.println("Exception in client " + sessionId.senderCompId() + ":");
            e.printStackTrace(System.err);
        }
    }

    private static final String[] ACCOUNTS = {"Gold", "Silver", "Bronze"};
    private static final String[] TRADERS =
        {"jdoe", "ssmith", "mtwain", "fcooper", "owilde", "gmarquez", "gwells", "slem", "uleguin", "abstrugatsky"};

    /**
     * Custom tag numbers used only by appendCustomOrderTags.
     */
    private static final int SHOW_ORDER = 6001;
    private static final int DURATION = 6002;
    private static final int PARTICIPATION_PERCENT = 6023;
    private static final int PARTICIPATION_VOLUME = 6024;

    /**
     * Fills the order body in this order: SenderSubID (50) and Account (1) picked at random, an
     * optional limit price, order type, ClOrdID, quantity, side, symbol, time in force, transact
     * time, destination, optional exchange, and then the tags for the chosen destination.
     */
    private void makeNewOrderRequest(MessageBuilder builder) {
        builder.addString(50, TRADERS[rnd.nextInt(TRADERS.length)]);
        builder.addString(1, ACCOUNTS[rnd.nextInt(ACCOUNTS.length)]);

        // Post-increment, so the first order of a session carries 1 and every later order carries
        // the next number.
        final long thisOrderId = nextOrderId++;

        final String symbol = symbols[rnd.nextInt(symbols.length)];
        // BUY = 1, SELL = 2
        final boolean isBuy = rnd.nextBoolean();

        // The best available price for the chosen side is a Decimal64 packed into a long and may
        // be NaN when no price is known.
        PriceInfo priceInfo = pricingService.getInstrumentPrices(symbol);
        final long marketPrice = priceInfo.getBestAvailableMarketPrice(isBuy);

        final boolean selfCancel;
        // The non-short-circuit & draws nextDouble even when the price is NaN; a limit price is
        // sent for about 90% of orders that have a market price.
        final boolean useLimitPrice = !Decimal64Utils.isNaN(marketPrice) & rnd.nextDouble() < 0.9;
        if (useLimitPrice) {
            // The offset is marketPrice/1000 times a random 0..99, i.e. 0% to 9.9%; for example,
            // 1.2000 with a draw of 50 gives 0.0012*50 = 0.06, so a buy is priced at 1.26 and a
            // sell at 1.14, both through the market.
            long priceDelta = Decimal64Utils.divideByInteger(marketPrice, 1000);
            priceDelta = Decimal64Utils.multiplyByInteger(priceDelta, rnd.nextInt(100));

            final long price = isBuy ? Decimal64Utils.add(marketPrice, priceDelta) : Decimal64Utils.subtract(marketPrice, priceDelta);
            builder.addDecimal64(44, price);

            selfCancel = rnd.nextBoolean();
        } else {
            selfCancel = true;
        }

        // ORDER TYPE = 40
        // LIMIT = 2, MARKET = 1, MARKET_ON_CLOSE = 101
        // STOP = 3, STOP_LIMIT = 4
        builder.addByte(40, (byte) 'X');

        // CLIENT_ORDER_ID = 11
        builder.startField(11).appendString(SHORT_UNIQUE_PREFIX).appendLong(thisOrderId).endField();

        // ORDER_QUANTITY = 38
        final int orderQuantity = (rnd.nextInt(maxOrderQuantity / 10 - 1) + 1) * 10;
        // nextInt(max/10 - 1) gives 0..max/10-2, and adding 1 and multiplying by 10 gives
        // multiples of 10 from 10 to max-10; with the default 100 that is 10..90. maxOrderQuantity
        // must be at least 20 so that the bound passed to nextInt stays positive.
        builder.addInt(38, orderQuantity);

        // SIDE = 54
        // BUY = 1, SELL = 2
        builder.addByte(54, isBuy ? (byte) '1' : (byte) '2');

        // SYMBOL = 55
        builder.addString(55, symbol);

        // TIME_IN_FORCE = 59
        // DAY = 0, GOOD_TILL_CANCEL = 1, AT_THE_OPENING = 2, IMMEDIATE_OR_CANCEL = 3
        // FILL_OR_KILL = 4, EXECUTE_AND_EVALUATE = 12, GOOD_TILL_DATE = 6
        builder.addByte(59, (byte) '3');

        // customTime in UTC
        // TRANSACT_TIME = 60
        builder.addTimestamp(60, clock.time());

        // The destination is picked at random from the list, written to tag 76, and also decides
        // which extra tags are added.
        final String destination = destinations[rnd.nextInt(destinations.length)];
        builder.addString(76, destination);

        // Tag 100 is left out when no exchange option was given.
        if (exchange != null) {
            builder.addString(100, exchange);
        }

        appendCustomOrderTags(destination, orderQuantity, builder);
    }

    private void appendCustomOrderTags(String destination, int orderQuantity, MessageBuilder builder) {
        // Duration is 5 to 299 seconds, written as 00:MM:SS; for example, 125 seconds gives
        // "00:02:05".
        int durationInSeconds = 5 + rnd.nextInt(295);
        String duration = String.format("00:%02d:%02d", durationInSeconds / 60, durationInSeconds % 60);

        // Only these destination names get extra tags; any other destination sends the order
        // without them.
        switch (destination) {
            case "ICEBERG": {

                builder.addString(DURATION, duration);
                builder.addBoolean(SHOW_ORDER, rnd.nextBoolean());
                // Tag 111 (MaxFloor) is 10% of the order quantity with one decimal place; for
                // example, quantity 50 gives 5.0.
                builder.addDouble(111, 10.0 * orderQuantity / 100.0, 1);

                break;
            }

            case "TWAP":
            case "TWAPX": {

                builder.addString(DURATION, duration);

                // Participation percent is a random integer from 1 to 32.
                builder.addInt(PARTICIPATION_PERCENT, 1 + rnd.nextInt(32));

                break;
            }

            case "PVOL": {

                builder.addString(DURATION, duration);

                // PVOL always sends the same participation values: 5.0 percent and 2.5 volume.
                builder.addDouble(PARTICIPATION_PERCENT, 5.0, 1);
                builder.addDouble(PARTICIPATION_VOLUME, 2.5, 1);

                break;
            }
        }
    }

    // new orders are sent from the session's timer processing
    @Override
    protected int processTimers(long now) {
        // The order check runs on every timer pass, and its work count is added to the base
        // session's count so the runner sees the session as busy when an order goes out.
        int workDone = 0;
        workDone += sendOrderNewRequestIfTime();
        workDone += super.processTimers(now);
        return workDone;
    }

    private int sendOrderNewRequestIfTime() {
        int workDone = 0;

        // Orders go out only while application-connected, so nothing is sent during logon or after
        // a disconnect.
        if (state.status() == SessionStatus.APPLICATION_CONNECTED) {
            // send NewOrder if it's time
            if (timeSource.time() > nextSendMs) {
                workDone += sendOrderNewRequest();

                // The schedule moves forward by a fixed step instead of from now, so it keeps its
                // cadence; after a stall, each following pass sends one order until nextSendMs has
                // caught up with the clock.
                nextSendMs += sendIntervalMs;
            }
        }

        return workDone;
    }

    /**
     * A send timeout disconnects the session unless it is already disconnected, is counted in
     * sendTimeoutCounter and is rethrown; any other failure is passed to processError and
     * rethrown. The timeout catch must come before the general one.
     */
    protected void sendAppMessage(ByteSequence msgType, Buffer buffer, int offset, int length) {
        try {
            sendMessage(msgType, buffer, offset, length);
        } catch (TimeoutException e) {
            // Disconnect on send timeout, if not yet disconnected
            if (state.status() != SessionStatus.DISCONNECTED) {
                disconnect(e.getMessage());
            }

            sendTimeoutCounter.incrementAndGet();

            throw e;
        } catch (Exception e) {
            processError(e);
            throw e;
        }
    }

    private int sendOrderNewRequest() {
        // Clearing first makes builder.size() cover only this order; the bytes land in
        // messageBuffer, which the builder wrapped at connect time.
        this.builder.clear();
        makeNewOrderRequest(this.builder);
        try {
            // The order is counted as sent only after sendMessage returns; a timeout makes this
            // method return 0, while other exceptions propagate to the timer pass.
            sendAppMessage(MsgType.ORDER_SINGLE, messageBuffer, 0, this.builder.size());
            messagesSent.incrementAndGet();
            return 1;
        } catch (TimeoutException e) {
            // already counted and disconnected in sendAppMessage
        }
        return 0;
    }

    public static void main(String[] args) {

        Options options = createOptions();

        try {
            CommandLine cmd = new DefaultParser().parse(options, args);

            // Defaults apply to any option that is absent, for example one client connecting to
            // localhost:9001 with an order every 1000 ms.
            int numberOfClients = Integer.parseInt(cmd.getOptionValue("count", "1"));
            String host = cmd.getOptionValue("host", "localhost");
            String failoverHost = cmd.getOptionValue("failoverHost", null);
            int basePort = Integer.parseInt(cmd.getOptionValue("basePort", "9001"));
            int baseFailoverPort = Integer.parseInt(cmd.getOptionValue("baseFailoverPort", "0"));
            int baseClientId = Integer.parseInt(cmd.getOptionValue("baseClientId", "1"));
            // The list is split on commas with optional spaces around them, so "EUR/USD, GBP/USD"
            // gives two symbols; the same rule applies to destinations.
            String[] symbols = cmd.getOptionValue("symbols", "EUR/USD")
                .split("\\s*,\\s*");
            String password = cmd.getOptionValue("password");
            int orderIntervalMs = Integer.parseInt(cmd.getOptionValue("interval", "1000"));
            int clientThreadCount = Integer.parseInt(cmd.getOptionValue("threads", "1000000000"));
            boolean printStats = cmd.hasOption("verbose");
            String targetCompId = cmd.getOptionValue("targetCompId", "LANSAREN");
            String compIdPrefix = cmd.getOptionValue("compIdPrefix", "TCLIENT");
            String[] destinations = cmd.getOptionValue("dest", "NIAGARA").split("\\s*,\\s*");
            String exchange = cmd.getOptionValue("exchange");
            String timebaseUrl = cmd.getOptionValue("timebase");
            int maxOrderQuantity = Integer.parseInt(cmd.getOptionValue("maxOrderQuantity", "100"));

            long errorCount = execute(numberOfClients, host, failoverHost, basePort, baseFailoverPort, targetCompId, compIdPrefix, baseClientId,
                symbols, password, orderIntervalMs, printStats, clientThreadCount, destinations, exchange, maxOrderQuantity, timebaseUrl);
            // The exit status is 1 if any session reported an error and 0 otherwise.
            System.exit(errorCount > 0 ? 1 : 0);

        } catch (ParseException e) {
            // A bad command line prints the parser message and then the usage text; any other
            // failure prints its stack trace.
            System.out.println("Error occurred: " + e.getMessage());
            printHelp(options);
        } catch (Exception e) {
            System.out.println("Error occurred: " + e.getMessage());
            e.printStackTrace(System.out);
        }
    }

    /**
     * Options use single-dash names; every option except verbose takes a value.
     */
    private static Options createOptions() {
        Options options = new Options();

        options.addOption(Option.builder("count")
            .desc("Number of clients that will be connecting to FIX Gateway")
            .type(Number.class)
            .hasArg()
            .build());

        options.addOption(Option.builder("host")
            .desc("FIX Gateway host")
            .type(String.class)
            .hasArg()
            .build());

        options.addOption(Option.builder("failoverHost")
            .desc("Failover FIX Gateway host")
            .type(String.class)
            .hasArg()
            .build());

        options.addOption(Option.builder("basePort")
            .desc("Base port (client N will attempt to connect to basePort+N)")
            .type(Number.class)
            .hasArg()
            .build());

        options.addOption(Option.builder("baseFailoverPort")
            .desc("Base failover port for each client session")
            .type(Number.class)
            .hasArg()
            .build());

        options.addOption(Option.builder("baseClientId")
            .desc("Base client id (default is 1)")
            .type(Integer.class)
            .hasArg()
            .build());

        options.addOption(Option.builder("targetCompId")
            .desc("TargetCompId (default is LANSAREN)")
            .hasArg()
            .build());

        options.addOption(Option.builder("compIdPrefix")
            .desc("Client CompID prefix (default is TCLIENT)")
            .type(Integer.class)
            .hasArg()
            .build());

        options.addOption(Option.builder("symbols")
            .desc("Comma-separated list of symbols to be used")
            .type(Number.class)
            .hasArg()
            .build());

        options.addOption(Option.builder("password")
            .desc("FIX Session password (optional)")
            .type(Number.class)
            .hasArg()
            .build());

        options.addOption(Option.builder("interval")
            .desc("Interval between orders in millis, default is 1000")
            .type(Number.class)
            .hasArg()
            .build());

        options.addOption(Option.builder("dest")
            .desc("Destination (default is NIAGARA)")
            .type(String.class)
            .hasArg()
            .build());

        options.addOption(Option.builder("exchange")
            .desc("Exchange")
            .type(String.class)
            .hasArg()
            .build());

        options.addOption(Option.builder("maxOrderQuantity")
            .desc("Maximum order quantity (default 1000)")
            .type(Integer.class)
            .hasArg()
            .build());

        options.addOption(Option.builder("timebase")
            .desc("Timebase URL")
            .type(String.class)
            .hasArg()
            .build());

        options.addOption(Option.builder("verbose")
            .desc("Print stats during run time")
            .hasArg(false)
            .build());

        options.addOption(Option.builder("threads")
            .desc("Number of client threads, same as count by default")
            .type(Number.class)
            .hasArg()
            .build());

        options.addOption(Option.builder("idleStrategy")
            .desc("Idle strategy. One of: backoff, yield, spin")
            .type(String.class)
            .hasArg()
            .build());

        options.addOption(Option.builder("affinity")
            .desc("Comma separated list of CPU ids to be used")
            .type(String.class)
            .hasArg()
            .build());

        return options;
    }

    private static void printHelp(Options options) {
        // Prints usage text 100 columns wide, with a generated usage line.
        new HelpFormatter().printHelp(100, TradeAlgoMultiClient.class.getSimpleName(), null, options, null, true);
    }

    private static long execute(int numberOfClients, String host, String failoverHost, int basePort, int baseFailoverPort, String targetCompId, String compIdPrefix, int baseClientId, String[] symbols,
        String password, int orderIntervalMs, boolean printStats, int clientThreadCount, String[] destinations, String exchange,
        int maxOrderQuantity, String timebaseUrl) {

        System.out.println("This app simulates " + numberOfClients + " client(s), each sending random order every " + orderIntervalMs + " millis");

        // The timebase is opened before the instrument snapshot and pricing service, which are
        // built from it, and the pricing service is opened before any session can ask it for
        // prices.
        Config config = EmberConfig.load();
        ThreadFactories threads = EmberAppHelper.createThreadFactories(config);

        System.out.println("Connecting to timebase");
        DXTickDB timebase = EmberAppHelper.createAndOpenTimeBase(config, true, "AlgoClient");

        System.out.println("Building list of instruments");
        InstrumentSnapshot instrumentSnapshot = EmberAppHelper.createInstrumentSnapshot(config, timebase);

        System.out.println("Initializing pricing service");
        PricingService pricingService = EmberAppHelper.createPricingService(config, timebase, instrumentSnapshot, threads);
        pricingService.open();

        System.out.println("Launching clients");
        AtomicLong messagesSent = new AtomicLong(0);
        AtomicLong messagesGot = new AtomicLong(0);
        AtomicLong errorCount = new AtomicLong(0);
        AtomicLong sendTimeoutCounter = new AtomicLong(0);

        List<WorkerRunner> runners = new ArrayList<>();

        if (printStats) {
            // The stats printer is added first so that it is started ahead of the client runners.
            WorkerRunner statPrinter = new WorkerRunner(
                Thread::new,
                new AbstractWorker() {

                    // The baseline values are taken when the worker is created, so the first
                    // report covers the time since then.
                    long initialTime = SystemEpochClock.INSTANCE.time();
                    long lastMillis = initialTime;
                    long lastSent = messagesSent.get();
                    long lastGot = messagesGot.get();

                    public int doWork() {
                        long now = SystemEpochClock.INSTANCE.time();
                        // Rates are normalised per second; for example, 2500 orders sent over
                        // 10000 ms gives 2500*1000/10000 = 250.
                        if (lastMillis + TIME_PRINT_INTERVAL_MILLIS < now) {
                            long millisDiff = now - lastMillis;

                            long newSent = messagesSent.get();
                            long newGot = messagesGot.get();

                            long diffSent = newSent - lastSent;
                            long diffGot = newGot - lastGot;

                            // normalize rate to per sec value
                            long sentRate = diffSent * TimeUnit.SECONDS.toMillis(1) / millisDiff;
                            long gotRate = diffGot * TimeUnit.SECONDS.toMillis(1) / millisDiff;
                            System.out.println("== " + TimeUnit.MILLISECONDS.toSeconds(now - initialTime) + " ==");
                            System.out.printf("Sent rate: %, 6d\n", sentRate);
                            System.out.printf("Got  rate: %, 6d\n", gotRate);
                            System.out.printf("Error count:       %,d\n", errorCount.get());
                            System.out.printf("Send timeouts:     %,d\n", sendTimeoutCounter.get());

                            lastSent = newSent;
                            lastGot = newGot;
                            lastMillis = now;
                        }

                        // Returning 0 tells the sleeping idle strategy that no work was done, so
                        // the runner sleeps between checks.
                        return 0;
                    }
                },
                new SleepingIdleStrategy(1_000_000L)
            );

            runners.add(statPrinter);
        }

        List<TradeAlgoMultiClient> clients = new ArrayList<>();

        int bufferTimeSizeMs = 10;
        int messageSize = 200; // estimated message size in bytes
        int messagesPerSecond = Math.max(1, 1000 / orderIntervalMs);
        int bytesPerSecond = messageSize * messagesPerSecond;
        // With messagesPerSecond = max(1, 1000/interval), the estimate is at most 10*200*1000/1000
        // = 2000 bytes, whose next power of two is 2048, so for any positive interval the buffer
        // is 64 KiB. An interval of 1000 ms gives 200 bytes/second, and the interval must not be 0
        // because it is a divisor.
        int bufferSize = Math.max(BitUtil.nextPowerOfTwo(bufferTimeSizeMs * bytesPerSecond / 1000), 64 * 1024);

        System.out.printf("Estimated bytes/second per client: %,d bytes\n", bytesPerSecond);
        System.out.printf("Estimated bytes/second for all clients: %,d bytes\n", bytesPerSecond * numberOfClients);
        System.out.printf("Buffer size: %d kb\n", bufferSize / 1024);
        System.out.println();

        for (int clientId = 0; clientId < numberOfClients; clientId++) {
            // With the defaults, clients are named TCLIENT1, TCLIENT2, … and connect to ports
            // 9001, 9002, …; client N uses basePort+N.
            String clientCompId = compIdPrefix + (clientId + baseClientId);
            SessionId sessionId = new SessionId(clientCompId, targetCompId);
            SessionContext context =
                new SessionContext(host, basePort + clientId, SessionType.INITIATOR, FixVersion.FIX44, sessionId)
                    .resetSeqNumsOnLogon(true);
            context.sendBufferSize(bufferSize);
            context.receiveBufferSize(bufferSize);
            context.mtuSize(bufferSize);
            context.logonTimeout((int) Duration.ofSeconds(45).toMillis());

            // Failover is used if either failover option is set; a missing failover host falls
            // back to the primary host and a missing port to basePort, with the client index added
            // to the port just as for the primary.
            if (failoverHost != null || baseFailoverPort > 0) {
                failoverHost = failoverHost != null ? failoverHost : host;
                baseFailoverPort = baseFailoverPort != 0 ? baseFailoverPort : basePort;

                InetSocketAddress primaryAddress = new InetSocketAddress(host, basePort + clientId);
                InetSocketAddress backupAddress = new InetSocketAddress(failoverHost, baseFailoverPort + clientId);

                SocketOptions channelOptions = context.makeSocketOptions();
                // Both connectors share the same socket options, clock and connect interval and
                // differ only in address.
                FailoverConnector connector = new FailoverConnector(
                    new Connector[] {
                        new InitiatorConnector(
                            primaryAddress,
                            channelOptions,
                            context.clock(),
                            context.connectInterval()),
                        new InitiatorConnector(
                            backupAddress,
                            channelOptions,
                            context.clock(),
                            context.connectInterval())
                    }
                );

                context.connector(connector);
            }

            clients.add(
                new TradeAlgoMultiClient(
                    context,
                    symbols,
                    password,
                    orderIntervalMs,
                    messagesSent,
                    messagesGot,
                    errorCount,
                    sendTimeoutCounter,
                    destinations,
                    exchange,
                    maxOrderQuantity,
                    pricingService
                ));
        }

        // Sessions are split across runners limited by clientThreadCount, each runner idling with
        // a 25_000 sleeping strategy.
        runners.addAll(
            WorkerRunnerUtil.splitWorkersBetweenRunners(
                clients,
                clientThreadCount,
                Thread::new,
                () -> new SleepingIdleStrategy(25_000L)
            )
        );

        // Runners are started only after every session is built, so all sessions start connecting
        // at about the same time.
        for (WorkerRunner runner : runners) {
            runner.open();
        }

        ShutdownSignal shutdownSignal = new ShutdownSignal();
        // Blocks the main thread until the shutdown signal is received.
        shutdownSignal.await();

        // Runners stop before the pricing service and timebase are closed, because sessions read
        // prices while building orders.
        for (WorkerRunner runner : runners) {
            runner.close();
        }

        pricingService.close();
        timebase.close();

        System.out.println();
        System.out.printf("Total sent: %, 9d\n", messagesSent.get());
        System.out.printf("Total got : %, 9d\n", messagesGot.get());

        // The shared error count is returned to main, which turns it into the exit status.
        return errorCount.get();
    }
}
