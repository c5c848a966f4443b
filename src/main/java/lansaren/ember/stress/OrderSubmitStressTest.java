/*
 * Runs a load generator that simulates many order-sending clients on a message bus. main reads
 * command-line options, and execute builds one worker per client, all sharing atomic counters,
 * spreads them across worker runners, and optionally adds a stats printer before waiting for a
 * shutdown signal. On its thread, each worker's doWork sends paced new orders, using a slower pace
 * during an initial slow-start period. It first cancels the order in the oldest slot of a
 * fixed-size window if that order is still active, then polls replies, which free slots. onOpen
 * must run before doWork because it creates the bus and duplex that doWork uses; onClose releases
 * them.
 */
package lansaren.ember.stress;

import com.epam.deltix.dfp.Decimal64Utils;
import com.typesafe.config.Config;

import lansaren.anvil.util.AsciiStringBuilder;
import lansaren.anvil.util.BitUtil;
import lansaren.anvil.util.CloseHelper;
import lansaren.anvil.util.ShutdownSignal;
import lansaren.anvil.util.TimeoutException;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.anvil.util.concurrent.AbstractWorker;
import lansaren.anvil.util.concurrent.Worker;
import lansaren.anvil.util.concurrent.WorkerRunner;
import lansaren.anvil.util.concurrent.WorkerRunnerUtil;
import lansaren.anvil.util.concurrent.strategy.BackoffIdleStrategy;
import lansaren.anvil.util.concurrent.strategy.BusySpinIdleStrategy;
import lansaren.anvil.util.concurrent.strategy.IdleStrategy;
import lansaren.anvil.util.concurrent.strategy.SleepingIdleStrategy;
import lansaren.anvil.util.concurrent.strategy.YieldingIdleStrategy;
import lansaren.ember.app.EmberConfig;
import lansaren.ember.bus.MessageBusFactory;
import lansaren.ember.bus.client.api.Duplex;
import lansaren.ember.bus.client.api.MessageBus;
import lansaren.ember.bus.client.api.MultiplexedSubscriber;
import lansaren.ember.message.smd.InstrumentType;
import lansaren.ember.message.trade.MutableOrderCancelRequest;
import lansaren.ember.message.trade.MutableOrderNewRequest;
import lansaren.ember.message.trade.OrderCancelEvent;
import lansaren.ember.message.trade.OrderRejectEvent;
import lansaren.ember.message.trade.OrderStatus;
import lansaren.ember.message.trade.OrderTradeReportEvent;
import lansaren.ember.message.trade.OrderType;
import lansaren.ember.message.trade.Side;
import lansaren.ember.message.trade.TimeInForce;
import lansaren.ember.server.affinity.SimpleDedicatedCoreThreadFactory;
import lansaren.util.text.CharSequenceParser;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class OrderSubmitStressTest implements Worker {
    /**
     * The stats printer reports at most once per this interval.
     */
    private static final long TIME_PRINT_INTERVAL_NANOS = TimeUnit.SECONDS.toNanos(10);
    /**
     * Sends in one doWork call stop once this many messages are counted; each pass adds up to two
     * (cancel plus new), so the count can end one above it.
     */
    private static final int MAX_MESSAGES_AT_ONCE = 10; // to release CPU
    private static final int SLOW_START_DURATION = 60; // to prevent sending too much orders in a few seconds

    /**
     * Each client reuses these two request objects; fields set in the constructor stay fixed, and
     * per-order fields are overwritten before every send.
     */
    private final MutableOrderNewRequest submitRequest = new MutableOrderNewRequest();
    private final MutableOrderCancelRequest cancelRequest = new MutableOrderCancelRequest();

    private final Random rnd;
    private final String[] symbols;
    private final long sendIntervalNs;
    /**
     * These counters are shared by every client and by the stats printer across threads, hence
     * atomic.
     */
    private final AtomicLong messagesSent;
    private final AtomicLong errorCount;

    private final AtomicLong lostSends;
    private final AtomicLong sendTimeoutCounter;
    /**
     * The nanoTime at which the next send is due; onOpen sets it first, and each send pass moves
     * it.
     */
    private long nextSendNs;

    private final long slowStartEnd; // timestamp when "slow start" period ends
    private final long sendIntervalNsSlow; // interval during slow start period

    private final Config config;
    private MessageBus messageBus;
    private Duplex duplex;

    private final int maxActiveOrderWindow; // how many orders to keep as "active"
    private long nextOrderId = 1;
    /**
     * One bit per slot, where slot = orderId % maxActiveOrderWindow; set when a good-till-cancel
     * order is sent, cleared by cancel, reject or full-fill events for that id.
     */
    private final BitSet activeOrders;
    /**
     * Holds the order id text for both the new and the cancel request.
     */
    private final AsciiStringBuilder orderIdBuffer = new AsciiStringBuilder(32);

    /**
     * Counts replies addressed to this client and frees window slots when orders end.
     */
    private final MultiplexedSubscriber subscriber;

    /**
     * Builds one client from the shared counters and its own seed; it connects to nothing until
     * onOpen runs.
     */
    private OrderSubmitStressTest(Config config, String source, String[] symbols, String destination, String exchange,
                                  long orderIntervalNs, AtomicLong messagesSent, AtomicLong messagesGot, AtomicLong errorCount,
                                  AtomicLong lostSends, AtomicLong sendTimeoutCounter, int maxActiveOrderWindow, long slowStartEnd,
                                  long sendIntervalNsSlow, int rndSeed, boolean dumpMessages) throws InterruptedException {
        this.symbols = symbols;
        this.config = config;
        this.sendIntervalNs = orderIntervalNs;
        this.messagesSent = messagesSent;
        this.errorCount = errorCount;
        this.lostSends = lostSends;
        this.sendTimeoutCounter = sendTimeoutCounter;
        this.maxActiveOrderWindow = maxActiveOrderWindow;
        this.activeOrders = new BitSet(maxActiveOrderWindow);
        this.slowStartEnd = slowStartEnd;
        this.sendIntervalNsSlow = sendIntervalNsSlow;

        this.rnd = new Random(rndSeed);

        // The source id encoded here is what incoming events' destination ids are compared with,
        // so only replies meant for this client are handled.
        long sourceId = AlphanumericCodec.encode(source);
        long destinationId = AlphanumericCodec.encode(destination);
        final long exchangeId = AlphanumericCodec.encode(exchange);

        this.subscriber =
                new MultiplexedSubscriber(message -> {
                    // Every message passed to this handler is counted as received only if it
                    // targets this client.
                    if (message.getDestinationId() == sourceId) {
                        messagesGot.incrementAndGet();

                        if (dumpMessages) {
                            System.out.println(message);
                        }
                    }
                }) {
                    @Override
                    public void onOrderCancelEvent(OrderCancelEvent event) {
                        // The base handler runs first; then the slot is freed only for cancels
                        // addressed to this client.
                        super.onOrderCancelEvent(event);

                        if (event.getDestinationId() == sourceId) {
                            markInactive(event.getOrderId());
                        }
                    }

                    @Override
                    public void onOrderRejectEvent(OrderRejectEvent event) {
                        super.onOrderRejectEvent(event);

                        if (event.getDestinationId() == sourceId) {
                            // A reject counts as an error and also ends the order, freeing its
                            // slot.
                            errorCount.incrementAndGet();
                            markInactive(event.getOrderId());
                        }
                    }

                    @Override
                    public void onOrderTradeReportEvent(OrderTradeReportEvent event) {
                        super.onOrderTradeReportEvent(event);

                        // Only a completely filled report ends an order; partial fills leave its
                        // slot marked active.
                        if (event.getOrderStatus() == OrderStatus.COMPLETELY_FILLED && event.getDestinationId() == sourceId) {
                            markInactive(event.getOrderId());
                        }
                    }
                };

        // Routing and account fields never change per order, so they are set once here.
        submitRequest.setDestinationId(destinationId);
        submitRequest.setSourceId(sourceId);
        submitRequest.setAccount("ACCOUNT");
        submitRequest.setExchangeId(exchangeId);
        submitRequest.setInstrumentType(InstrumentType.FX);

        cancelRequest.setDestinationId(destinationId);
        cancelRequest.setSourceId(sourceId);
        cancelRequest.setAccount("ACCOUNT");
        cancelRequest.setExchangeId(exchangeId);
    }

    /**
     * Chooses the slow-start interval until slowStartEnd passes. For example, at rate 1000 the
     * interval is 1 ms, but with 100 clients the slow rate is min(1000, max(10, 100)) = 100/s, so
     * 10 ms.
     */
    private int sendOrderNewRequestIfTime() {
        int workDone = 0;

        long nowNs = System.nanoTime();
        long sendIntervalNs = nowNs > slowStartEnd ? this.sendIntervalNs : this.sendIntervalNsSlow;

        // nowNs is read once, and the body moves nextSendNs beyond it, so with a positive interval
        // the condition is false on the next check.
        while (nowNs >= nextSendNs && workDone < MAX_MESSAGES_AT_ONCE) {
            // The cancel goes first because the new order takes the same slot. For example, with
            // window 4 and nextOrderId 10, slot 2 is checked, id 6 is cancelled, then id 10 takes
            // slot 2.
            int messagesSent = sendOrderCancelRequest() + sendOrderNewRequest();

            // Whole intervals that passed since the due time are counted as lost rather than sent
            // late. For example, with a 1 ms interval and nowNs 3.5 ms past due, 3 are lost.
            long missedSends = (nowNs - nextSendNs) / sendIntervalNs;

            if (missedSends > 0) {
                lostSends.addAndGet(missedSends);
            }

            // The schedule restarts from now instead of catching up on missed sends.
            nextSendNs = nowNs + sendIntervalNs;

            workDone += messagesSent;

            // Zero means no cancel was needed or sent and the new order send timed out, so this
            // pass stops.
            if (messagesSent == 0) {
                break;
            }
        }

        return workDone;
    }

    /**
     * prepareOrderNewRequest advances nextOrderId and sets the slot bit before the send, so a
     * timed-out send still uses up its id.
     */
    private int sendOrderNewRequest() {
        try {
            MutableOrderNewRequest request = prepareOrderNewRequest();
            duplex.onNewOrderRequest(request);
            messagesSent.incrementAndGet();
            return 1;
        } catch (TimeoutException e) {
            sendTimeoutCounter.incrementAndGet();
            return 0;
        }
    }

    private int sendOrderCancelRequest() {
        // A cancel is sent only when the slot about to be reused still holds an active order.
        if (isOldestOrderStillActive()) {
            assert nextOrderId >= maxActiveOrderWindow;

            try {
                // nextOrderId - maxActiveOrderWindow is the id that last used slot nextOrderId %
                // maxActiveOrderWindow. The bit is not cleared here; a cancel event or the next
                // new order changes it.
                MutableOrderCancelRequest request = prepareOrderCancelRequest(nextOrderId - maxActiveOrderWindow);
                duplex.onCancelOrderRequest(request);
                messagesSent.incrementAndGet();
                return 1;
            } catch (TimeoutException e) {
                sendTimeoutCounter.incrementAndGet();
                return 0;
            }
        }

        return 0;
    }

    /**
     * This is false until nextOrderId reaches the window size. The int cast cannot lose bits
     * because the remainder is below the window size.
     */
    private boolean isOldestOrderStillActive() {
        return nextOrderId >= maxActiveOrderWindow && activeOrders.get((int) (nextOrderId % maxActiveOrderWindow));
    }

    /**
     * Replies without order id text are ignored. Otherwise the text is parsed back to the numeric
     * id this client sent.
     */
    private void markInactive(CharSequence orderIdAsText) {
        if (orderIdAsText == null || orderIdAsText.length() <= 0) {
            return;
        }

        long orderId = CharSequenceParser.parseLong(orderIdAsText);

        // Only ids from nextOrderId - window up clear their slot. Slots of older ids already
        // belong to a newer order, so a late event for an old order must not free them.
        if (orderId >= nextOrderId - maxActiveOrderWindow) {
            activeOrders.clear((int) (orderId % maxActiveOrderWindow));
        }
    }

    /**
     * Random order
     */
    @Nonnull
    private MutableOrderNewRequest prepareOrderNewRequest() {
        // Side is picked first because the limit price below depends on it.
        final boolean isBuy = rnd.nextBoolean();

        boolean selfCancel;

        // About 5% of orders are market orders with a null price, always sent as
        // immediate-or-cancel.
        if (rnd.nextDouble() > 0.95) {
            submitRequest.setOrderType(OrderType.MARKET);
            submitRequest.setLimitPrice(Decimal64Utils.NULL);

            selfCancel = true;
        } else {
            submitRequest.setOrderType(OrderType.LIMIT);

            // Gaussian prices are centred on 1.2 for buys and 1.33 for sells with spread 0.07; for
            // example, a buy with nextGaussian 1.0 gives 1.27.
            double limitPrice = rnd.nextGaussian() * 0.07 + (isBuy ? 1.2 : 1.33);
            submitRequest.setLimitPrice(Decimal64Utils.fromDouble(limitPrice));

            selfCancel = rnd.nextBoolean(); // IOC orders end by themselves and are not tracked as active
        }

        // The post-increment uses the current id and then advances the counter for the next order
        // and for the cancel check.
        long thisOrderId = nextOrderId++;
        submitRequest.setOrderId(orderIdBuffer.clear().append(thisOrderId));
        submitRequest.setSide(isBuy ? Side.BUY : Side.SELL);
        // nextInt(99) yields 0 to 98, so quantity runs from 1 to 99.
        submitRequest.setQuantity(Decimal64Utils.fromLong(rnd.nextInt(99) + 1));
        submitRequest.setSymbol(symbols[rnd.nextInt(symbols.length)]);
        submitRequest.setTimeInForce(selfCancel ? TimeInForce.IMMEDIATE_OR_CANCEL : TimeInForce.GOOD_TILL_CANCEL);
        submitRequest.setTimestamp(System.currentTimeMillis());

        // This overwrites the slot's previous state: set for good-till-cancel, cleared for
        // immediate-or-cancel, so such orders are never cancelled by the window.
        activeOrders.set((int) (thisOrderId % maxActiveOrderWindow), !selfCancel);

        return submitRequest;
    }

    @Nonnull
    private MutableOrderCancelRequest prepareOrderCancelRequest(long orderId) {
        // Every cancel uses the same request id and reason; only the order id and timestamp vary.
        cancelRequest.setOrderId(orderIdBuffer.clear().append(orderId));
        cancelRequest.setReason("Order is too old");
        cancelRequest.setTimestamp(System.currentTimeMillis());
        cancelRequest.setRequestId("C1");
        return cancelRequest;
    }

    /**
     * The first send is due one full normal interval after opening, even during slow start.
     */
    public void onOpen() {
        messageBus = MessageBusFactory.create(config);
        this.duplex = messageBus.addDuplex();

        nextSendNs = System.nanoTime() + sendIntervalNs;
    }

    @Override
    public boolean active() {
        return true;
    }

    /**
     * Sends come before polling; up to 128 events are handled per call, and the summed count is
     * the work reported to the runner.
     */
    public int doWork() {
        int messagesSent = sendOrderNewRequestIfTime();

        int eventsProcessed = duplex.poll(subscriber, 128);

        return messagesSent + eventsProcessed;
    }

    @Override
    public void deactivate() {
    }

    public void onClose() {
        // The duplex is closed before the bus it was created from.
        CloseHelper.close(duplex, messageBus);
    }

    /**
     * Each option falls back to the default written in its getOptionValue call. Parse errors print
     * help, and any other exception, including bad numbers or an unknown idle strategy, prints a
     * stack trace.
     */
    public static void main(String[] args) {
        Options options = createOptions();
        try {
            CommandLine cmd = new DefaultParser().parse(options, args);

            int numberOfClients = Integer.valueOf(cmd.getOptionValue("count", "1"));
            String sourceIdPrefix = cmd.getOptionValue("sourceIdPrefix", "TCLIENT");
            int baseSourceId = Integer.valueOf(cmd.getOptionValue("baseSourceId", "1"));
            // Commas with surrounding spaces split the list, so "BTCUSD, ETHUSD" gives two
            // symbols.
            String[] symbols = cmd.getOptionValue("symbols", "BTCUSD").split("\\s*,\\s*");
            int messagesPerSecond = Integer.valueOf(cmd.getOptionValue("rate", "1"));
            int clientThreadCount = Integer.valueOf(cmd.getOptionValue("threads", "1000000000"));
            int maxActiveOrderWindow = Integer.valueOf(cmd.getOptionValue("activeOrdersWindow", "4096"));
            boolean verbose = cmd.hasOption("verbose");
            String affinitySettings = cmd.getOptionValue("affinity", "-");
            String idleStrategyName = cmd.getOptionValue("idleStrategy", "backoff");
            String destination = cmd.getOptionValue("destination", "NIAGARA");
            String exchange = cmd.getOptionValue("exchange", null);

            execute(numberOfClients, sourceIdPrefix, baseSourceId, destination, exchange,
                    symbols, messagesPerSecond, clientThreadCount, affinitySettings, idleStrategyName, maxActiveOrderWindow, verbose);
        } catch (ParseException e) {
            System.out.println("Error occurred: " + e.getMessage());
            printHelp(options);
        } catch (Exception e) {
            System.out.println("Error occurred: " + e.getMessage());
            e.printStackTrace(System.out);
        }
    }

    private static void execute(int numberOfClients, String sourceIdPrefix, int baseSourceId, String destination, String exchange, String[] symbols,
                                int messagesPerSecond, int clientThreadCount, String affinitySettings,
                                String idleStrategyName, int maxActiveOrderWindow, boolean verbose) throws InterruptedException {
        Supplier<IdleStrategy> idleStrategySupplier = getIdleStrategySupplierByName(idleStrategyName);

        // The interval is integer nanoseconds, so rate 3 gives 333,333,333 ns; rate 0 throws
        // ArithmeticException.
        long orderIntervalNs = TimeUnit.SECONDS.toNanos(1) / messagesPerSecond;

        System.out.println("This app simulates " + numberOfClients + " client(s), each sending " + messagesPerSecond + " random orders per second");
        System.out.printf("Threads=%d, affinity=%s\n", clientThreadCount, affinitySettings);

        ThreadFactory nonPinnedThreadFactory = Thread::new;
        // "-" means unpinned threads; any other value is handed to the dedicated-core factory. The
        // stats printer always uses the unpinned factory.
        ThreadFactory threadFactory = affinitySettings.equals("-") ? Thread::new : SimpleDedicatedCoreThreadFactory.create(affinitySettings);

        AtomicLong messagesSent = new AtomicLong(0);
        AtomicLong messagesGot = new AtomicLong(0);
        AtomicLong errorCount = new AtomicLong(0);

        AtomicLong lostSends = new AtomicLong(0);
        AtomicLong sendTimeoutCounter = new AtomicLong(0);

        List<WorkerRunner> runners = new ArrayList<>();

        if (verbose) {
            // Every 10 seconds the stats printer turns counter deltas into per-second rates; it
            // returns 0 and sleeps between checks.
            WorkerRunner statPrinter = new WorkerRunner(
                    nonPinnedThreadFactory,
                    new AbstractWorker() {
                        long initialTime = System.nanoTime();
                        long lastNanos = initialTime;
                        long lastSent = messagesSent.get();
                        long lastGot = messagesGot.get();

                        @Override
                        public int doWork() {
                            long now = System.nanoTime();

                            if (lastNanos + TIME_PRINT_INTERVAL_NANOS < now) {
                                long nanosDiff = now - lastNanos;

                                long newSent = messagesSent.get();
                                long newGot = messagesGot.get();

                                long diffSent = newSent - lastSent;
                                long diffGot = newGot - lastGot;

                                // Rate = delta * 1e9 / elapsed nanoseconds; for example, 50,000
                                // sends in 10.2 s gives 4,901 per second.
                                long sentRate = diffSent * TimeUnit.SECONDS.toNanos(1) / nanosDiff;
                                long gotRate = diffGot * TimeUnit.SECONDS.toNanos(1) / nanosDiff;

                                System.out.println("== " + TimeUnit.NANOSECONDS.toSeconds(now - initialTime) + " ==");
                                System.out.printf("Sent rate: %, 6d%n", sentRate);
                                System.out.printf("Got  rate: %, 6d%n", gotRate);
                                System.out.printf("Error count:       %,d%n", errorCount.get());
                                System.out.printf("Lost sends:        %,d%n", lostSends.get());
                                System.out.printf("Send timeouts:     %,d%n", sendTimeoutCounter.get());

                                lastSent = newSent;
                                lastGot = newGot;
                                lastNanos = now;
                            }

                            return 0;
                        }
                    },
                    new SleepingIdleStrategy(1_000_000)
            );

            runners.add(statPrinter);
        }

        // All clients share one slow-start deadline, 60 seconds from this point.
        long slowStartEnd = System.nanoTime() + TimeUnit.SECONDS.toNanos(SLOW_START_DURATION);
        // The per-client slow rate is capped at 10,000 / clients but never below 10, and never
        // above the normal rate. For example, with 2000 clients and rate 100: 10000/2000 = 5,
        // raised to 10, so min(100, 10) = 10 per second. A count of 0 throws here.
        long orderIntervalNsSlow = TimeUnit.SECONDS.toNanos(1) / Math.min(messagesPerSecond, Math.max(10, 10_000 / numberOfClients));

        List<OrderSubmitStressTest> clients = new ArrayList<>();

        int bufferTimeSizeMs = 10;
        int messageSize = 200;

        int bytesPerSecond = messageSize * messagesPerSecond;
        // The estimate is 10 ms of 200-byte messages rounded up to a power of two, at least 64
        // KiB. For example, rate 100,000 gives 200,000 bytes, rounded to 262,144 (256 kb).
        int bufferSize = Math.max(BitUtil.nextPowerOfTwo(bufferTimeSizeMs * bytesPerSecond / 1000), 65536);

        System.out.printf("Estimated bytes/second per client: %,d bytes\n", bytesPerSecond);
        System.out.printf("Estimated bytes/second for all clients: %,d bytes\n", bytesPerSecond * numberOfClients);
        System.out.printf("Buffer size: %d kb\n", bufferSize / 1024);
        System.out.printf("Enabled \"slow start\" with %d messages per client for %d seconds\n", TimeUnit.SECONDS.toNanos(1) / orderIntervalNsSlow, SLOW_START_DURATION);
        System.out.println();

        final Config config = EmberConfig.load();

        // A single time-seeded Random supplies each client's own seed and the pauses between
        // runner starts.
        Random rndSeed = new Random(System.currentTimeMillis());

        for (int clientId = 0; clientId < numberOfClients; clientId++) {
            // Source ids are the prefix plus a 1-based index by default, for example TCLIENT1,
            // TCLIENT2.
            String sourceId = sourceIdPrefix + (clientId + baseSourceId);

            // When verbose, only the first client prints the messages it receives.
            clients.add(
                    new OrderSubmitStressTest(
                            config,
                            sourceId,
                            symbols,
                            destination,
                            exchange,
                            orderIntervalNs,
                            messagesSent,
                            messagesGot,
                            errorCount,
                            lostSends,
                            sendTimeoutCounter,
                            maxActiveOrderWindow,
                            slowStartEnd,
                            orderIntervalNsSlow,
                            rndSeed.nextInt(),
                            verbose && clientId == 0
                    )
            );
        }

        // Client workers are grouped into runners built with the chosen thread factory and fresh
        // idle strategies from the supplier.
        runners.addAll(WorkerRunnerUtil.splitWorkersBetweenRunners(clients, clientThreadCount, threadFactory, idleStrategySupplier));

        for (WorkerRunner runner : runners) {
            runner.open();

            // A random 0 to 999 ms pause between runner starts spreads out connection and first
            // sends.
            Thread.sleep(rndSeed.nextInt(1000));
        }

        // The main thread blocks here until shutdown is signalled; then every runner is closed
        // before the totals print.
        new ShutdownSignal().await();

        for (WorkerRunner runner : runners) {
            runner.close();
        }

        System.out.println();
        System.out.printf("Total sent: %, 9d\n", messagesSent.get());
        System.out.printf("Total got : %, 9d\n", messagesGot.get());
        System.out.printf("Error count : %, 9d\n", errorCount.get());
    }

    /**
     * The option types are only declared; main reads every value as a string and parses it itself.
     */
    private static Options createOptions() {
        Options options = new Options();

        options.addOption(
                Option.builder("count")
                        .desc("Number of clients that will be connecting to RPC Gateway")
                        .type(Number.class)
                        .hasArg()
                        .build()
        );

        options.addOption(
                Option.builder("sourceIdPrefix")
                        .desc("SourceIs prefix for client requests (default is TCLIENT)")
                        .type(Integer.class)
                        .hasArg()
                        .build()
        );

        options.addOption(
                Option.builder("baseSourceId")
                        .desc("Base for client source ID index (default is 1)")
                        .type(Integer.class)
                        .hasArg()
                        .build()
        );

        options.addOption(
                Option.builder("symbols")
                        .desc("Comma-separated list of symbols to be used")
                        .type(Number.class)
                        .hasArg()
                        .build()
        );

        options.addOption(
                Option.builder("rate")
                        .desc("Message rate (messages/second), default is 100")
                        .type(Number.class)
                        .hasArg()
                        .build()
        );

        options.addOption(
                Option.builder("verbose")
                        .desc("Print stats during run time")
                        .hasArg(false)
                        .build()
        );

        options.addOption(
                Option.builder("threads")
                        .desc("Number of client threads, same as count by default")
                        .type(Number.class)
                        .hasArg()
                        .build()
        );

        options.addOption(
                Option.builder("idleStrategy")
                        .desc("Idle strategy. One of: backoff, yield, spin")
                        .type(String.class)
                        .hasArg()
                        .build()
        );

        options.addOption(
                Option.builder("affinity")
                        .desc("Comma separated list of CPU ids to be used")
                        .type(String.class)
                        .hasArg()
                        .build()
        );

        options.addOption(
                Option.builder("destination")
                        .desc("Order destination (default is NIAGARA)")
                        .type(String.class)
                        .hasArg()
                        .build()
        );

        options.addOption(
                Option.builder("exchange")
                        .desc("Order destination (default is NULL)")
                        .type(String.class)
                        .hasArg()
                        .build()
        );

        options.addOption(
                Option.builder("activeOrdersWindow")
                        .desc("How many orders to keep active (approx, default is 4096)")
                        .type(String.class)
                        .hasArg()
                        .build()
        );

        return options;
    }

    private static void printHelp(Options options) {
        // Prints usage at width 100 with an automatically generated usage line.
        new HelpFormatter().printHelp(100, OrderSubmitStressTest.class.getSimpleName(), null, options, null, true);
    }

    /**
     * Returns a supplier rather than an instance so each runner gets its own idle strategy; an
     * unknown name throws IllegalArgumentException.
     */
    private static Supplier<IdleStrategy> getIdleStrategySupplierByName(String idleStrategyName) {
        switch (idleStrategyName) {
            case "yield":
                return YieldingIdleStrategy::new;
            case "spin":
                return BusySpinIdleStrategy::new;
            case "backoff":
                return () -> new BackoffIdleStrategy(10, 10, 1000, 100_000);
            default:
                throw new IllegalArgumentException("Unknown strategy name: " + idleStrategyName);
        }
    }
}
