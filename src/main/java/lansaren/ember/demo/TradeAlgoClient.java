/*
 * Runs a FIX 4.4 initiator session that sends random test orders, sized from live market data read
 * from TimeBase streams. On each pass, receiveMessages handles inbound FIX traffic and then up to
 * 16 market data messages, which update a per-symbol map of InstrumentData books. processTimers
 * tries to send one new order per elapsed interval while the session is application-connected.
 * Each order picks an instrument that has seen trades, takes its quantity from accumulated volume
 * times volumeRatio, and adds tags that depend on the destination. main parses command-line
 * options, opens TimeBase, builds the session context with optional failover, and runs the client
 * until a shutdown signal arrives.
 */
package lansaren.ember.demo;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;
import com.typesafe.config.Config;

import lansaren.anvil.util.ByteSequence;
import lansaren.anvil.util.CharSequenceUtil;
import lansaren.anvil.util.ShutdownSignal;
import lansaren.anvil.util.TimeoutException;
import lansaren.anvil.util.buffer.Buffer;
import lansaren.anvil.util.clock.EpochClock;
import lansaren.anvil.util.clock.SystemEpochClock;
import lansaren.anvil.util.concurrent.WorkerRunner;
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
import lansaren.efix.message.builder.MessageBuilder;
import lansaren.efix.message.field.MsgType;
import lansaren.ember.app.EmberAppHelper;
import lansaren.ember.app.EmberConfig;
import lansaren.ember.service.timebase.TimebaseUtil;
import lansaren.ember.timebase.util.ParentIgnoringTypeLoader;
import lansaren.qsrv.hf.pub.InstrumentMessage;
import lansaren.qsrv.hf.tickdb.pub.DXTickDB;
import lansaren.qsrv.hf.tickdb.pub.DXTickStream;
import lansaren.qsrv.hf.tickdb.pub.SelectionOptions;
import lansaren.qsrv.hf.tickdb.pub.TickCursor;
import lansaren.qsrv.hf.tickdb.pub.TickDBFactory;
import lansaren.quoteflow.orderbook.OrderBookWaitingSnapshotMode;
import lansaren.timebase.api.messages.DataModelType;
import lansaren.timebase.api.messages.MarketMessage;
import lansaren.util.collections.CharSequenceToObjectMap;
import lansaren.util.concurrent.IntermittentlyAvailableCursor;
import lansaren.util.concurrent.NextResult;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Extends the FIX session so that order sending runs in its timer callback and market data polling
 * in its receive callback.
 */
public class TradeAlgoClient extends Session {
    static final long IDLE_MARKET_DATA_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(15);
    /**
     * Base-32 text of the startup time in milliseconds followed by ':'. It prefixes every ClOrdID,
     * so IDs from runs started in different milliseconds do not collide.
     */
    private final static String SHORT_UNIQUE_PREFIX = Long.toString(System.currentTimeMillis(), 32) + ':';

    /**
     * Seeded from nanoTime, so each run draws different instruments, sides, parties and tags.
     */
    private final Random rnd = new Random(System.nanoTime());
    private final String password;
    /**
     * One destination (tag 76) is drawn per order. ICEBERG, TWAP, TWAPX and PVOL get algo tags;
     * any other name gets a plain limit or market order.
     */
    private final String[] destinations;
    private final String exchange;
    /**
     * Pause between orders, and also the step by which nextSendMs advances.
     */
    private final long sendIntervalMs;
    /**
     * Fraction of an instrument's accumulated trade volume used as the order quantity, before
     * rounding.
     */
    private final double volumeRatio;
    /**
     * Drives order scheduling; the TransactTime tag uses the session's own clock instead.
     */
    private final EpochClock timeSource = SystemEpochClock.INSTANCE;

    private final DXTickDB timebase;
    private final DXTickStream[] marketDataStreams;
    /**
     * Keyed by symbol, filled lazily as market messages arrive, and read by randomInstrument when
     * choosing what to trade.
     */
    private final CharSequenceToObjectMap<InstrumentData> orderBooks = new CharSequenceToObjectMap<>();
    /**
     * Logging budget shared by both market data receive paths; once it reaches zero, further
     * errors are not logged.
     */
    private int maxErrorsToLog = 10;

    /**
     * Null until the first receive creates it, and reset to null after an outer failure so the
     * next receive builds a new one.
     */
    private TickCursor cursor;
    /**
     * Epoch millis after which the next order is due; set when the session becomes
     * application-connected.
     */
    private long nextSendMs;

    /**
     * Sequential part of the ClOrdID; it starts at 1 and nothing here resets it.
     */
    private long nextOrderId = 1;

    /**
     * Decimal64 value 1. Order quantities end as multiples of it, and ICEBERG slices never go
     * below it.
     */
    @Decimal
    private final long minOrderQuantity;
    /**
     * Number of decimal places kept when roundOrderQuantity first truncates a quantity.
     */
    private final int orderQuantityPrecision;


    /**
     * Called only from execute; minOrderQuantity is fixed at 1 whatever the precision.
     */
    private TradeAlgoClient(SessionContext context, DXTickDB timebase, DXTickStream[] marketDataStreams,
                            String password, long orderIntervalMs, String[] destinations, String exchange,
                            double volumeRatio, int orderQuantityPrecision)
    {
        super(context);

        this.minOrderQuantity = Decimal64Utils.parse("1");
        this.password = password;
        this.sendIntervalMs = orderIntervalMs;
        this.destinations = destinations;
        this.exchange = exchange;
        this.volumeRatio = volumeRatio;
        this.timebase = timebase;
        this.marketDataStreams = marketDataStreams;

        this.orderQuantityPrecision = orderQuantityPrecision;
    }


    @Override
    protected void onStatusUpdate(SessionStatus previous, SessionStatus current) {
        if (current == SessionStatus.APPLICATION_CONNECTED) {
            // The builder can write into messageBuffer only after this wrap. Sending is gated on
            // the same status, so no order is built before it.
            this.builder.wrap(messageBuffer);
            // The first order goes out one full interval after connecting, and each reconnect
            // restarts the schedule.
            nextSendMs = timeSource.time() + sendIntervalMs;
        }
    }

    @Override
    protected void makeLogon(boolean resetSeqNum, MessageBuilder builder) {
        super.makeLogon(resetSeqNum, builder);

        if (!CharSequenceUtil.isEmptyOrNull(password)) {
            // FIX Password tag, added only when a non-empty password was given.
            builder.addString(554, password); // Password
        }
    }

    /**
     * Prefixes the stack trace with this session's SenderCompID.
     */
    @Override
    protected void onError(Throwable e) {
        // Locking System.err keeps the header line and the trace together if other threads print
        // at the same time.
        synchronized (System.err) {
            System.err.println("Exception in client " + sessionId.senderCompId() + ":");
            e.printStackTrace(System.err);
        }
    }

    /**
     * Sample value pools; each order draws one entry at random from each pool.
     */
    private static final String[] ACCOUNTS =  { "Gold", "Silver", "Bronze" };
    private static final String[] TRADERS = { "jdoe", "ssmith", "mtwain", "fcooper", "owilde", "gmarquez", "gwells", "slem", "uleguin", "abstrugatsky" };
    private static final String[] PARTIES = { "Atreides", "Harkonnen", "Corrino", "Ordos", "Major", "Richese", "Moritani" };
    private static final String[] CLEARING_BROKERS = { "JPM", "APEX", "WEDBUSH" };
    private static final String[] CLEARING_ACCOUNTS = { "CA00001", "CA00002", "CA00003", "CA00004", "CA00005" };

    /**
     * Custom tags that carry parameters for the algo destinations.
     */
    private static final int SHOW_ORDER = 6001;
    private static final int DURATION = 6002;
    private static final int PARTICIPATION_PERCENT = 6023;
    private static final int PARTICIPATION_VOLUME = 6024;
    private static final int PRICE_TIMEOUT_KEY = 6029;


    /**
     * Writes a NewOrderSingle body into builder and returns true. It returns false without writing
     * anything when no traded instrument is found or the rounded quantity is zero.
     */
    private boolean makeNewOrderRequest(MessageBuilder builder) {
        InstrumentData instrument = randomInstrument();
        if (instrument != null) {
            // Example: a volume of 250 with volumeRatio 0.1 gives 25, while a volume of 3 gives
            // 0.3, which rounds to zero and skips the order.
            @Decimal long orderQuantity = roundOrderQuantity(instrument.getAccumulatedTradingVolume(this.volumeRatio));

            if (!Decimal64Utils.isZero(orderQuantity)) {
                // An ID is used up only when an order is actually built.
                long thisOrderId = nextOrderId++;

                // SenderSubID (50) and Account (1).
                builder.addString(50, TRADERS[rnd.nextInt(TRADERS.length)]);
                builder.addString(1, ACCOUNTS[rnd.nextInt(ACCOUNTS.length)]);

                String symbol = instrument.getSymbol();

                final boolean isBuyOrder = rnd.nextBoolean();
                // May be NaN, in which case appendOrderTags writes no price.
                final @Decimal long marketPrice = instrument.getBestAvailableMarketPrice(isBuyOrder);

                // ClOrdID (11) is the run prefix followed directly by the counter, so order 42
                // gets the prefix then 42.
                builder.startField(11).appendString(SHORT_UNIQUE_PREFIX).appendLong(thisOrderId).endField();
                builder.addDecimal64(38, orderQuantity);
                // Side (54): '1' is buy and '2' is sell, chosen 50/50.
                builder.addByte(54, isBuyOrder ? (byte) '1' : '2');
                builder.addString(55, symbol);
                // TransactTime (60) comes from the session clock.
                builder.addTimestamp(60, clock.time());

                final String destination = this.destinations[rnd.nextInt(this.destinations.length)];
                builder.addString(76, destination);
                // ExDestination (100) is added only when -exchange was given.
                if (this.exchange != null)
                    builder.addString(100, this.exchange);

                // Price and order type tags depend on the destination, so they come after the
                // common fields.
                appendOrderTags(destination, orderQuantity, marketPrice, isBuyOrder, builder);

                // Create list of parties
                builder.addInt(453, 3);

                // Execution party
                builder.addString(448, PARTIES[rnd.nextInt(PARTIES.length)]);
                builder.addInt(452, 1); // 1 - Executing firm

                // Clearing party
                builder.addString(448, CLEARING_BROKERS[rnd.nextInt(CLEARING_BROKERS.length)]);
                builder.addInt(452, 4); // 4 - Clearing firm

                // Client party
                builder.addString(448, CLEARING_ACCOUNTS[rnd.nextInt(CLEARING_ACCOUNTS.length)]);
                builder.addInt(452, 24); // 24 - Customer account
                return true;
            } else {
                // Logs the full accumulated volume rather than the scaled one, showing why the
                // scaled quantity rounded to zero.
                System.out.println("Trade volume for " + instrument.getSymbol() + " is too low: " + Decimal64Utils.toString(instrument.getAccumulatedTradingVolume(1)));
            }
        } else
            System.out.println("No instruments with trades");
        // Covers both the no-instrument and zero-quantity cases; the caller then sends nothing.
        return false;
    }

    /**
     * Draws up to 32 random books and returns the first that has trade volume. It can return null
     * even when some book has volume but was never drawn.
     */
    private InstrumentData randomInstrument() {
        if (!orderBooks.isEmpty()) {
            // Builds a fresh array from the map values on every call.
            InstrumentData[] instruments = orderBooks.values().toArray(new InstrumentData[0]);
            for (int i = 0; i < 32; i++) {
                InstrumentData result = instruments[rnd.nextInt(instruments.length)];
                if (result.hasTradingVolume())
                    return result;
            }
        }

        return null;
    }

    private void appendOrderTags(String destination, @Decimal long orderQuantity, @Decimal long marketPrice, boolean isBuyOrder, MessageBuilder builder) {
        int durationLesserBoundInSeconds = 60;
        int durationUpperBoundInSeconds = 45 * 60;
        // nextInt(2640) yields 0 to 2639, so the duration runs from 60 to 2699 seconds.
        int durationInSeconds = durationLesserBoundInSeconds + rnd.nextInt(durationUpperBoundInSeconds - durationLesserBoundInSeconds);
        // Hours are fixed at 00; for example, 125 s gives "00:02:05" and the maximum 2699 s gives
        // "00:44:59".
        String duration = String.format("00:%02d:%02d", durationInSeconds / 60, durationInSeconds % 60);
        boolean useLimitPrice = false;

        // With no usable market price, no price tag is written, and the default branch then sends
        // a market order.
        if (!Decimal64Utils.isNaN(marketPrice)) {
            // ICEBERG and TWAP always use limit price, other orders in 90% of cases
            useLimitPrice = destination.equals("ICEBERG") || destination.equals("TWAP") || rnd.nextDouble() < 0.9;

            if (useLimitPrice) {
                // Add some noise to price
                long priceDelta = Decimal64Utils.divideByInteger(marketPrice, 1000); // 0.1%
                // nextInt(100) scales the 0.1% step by 0 to 99, so the offset is at most 9.9%; for
                // example, a market price of 200 with a draw of 37 gives a delta of 7.4.
                priceDelta = Decimal64Utils.multiplyByInteger(priceDelta, rnd.nextInt(100)); // up to 10%
                // Buys are priced above the market and sells below it. In the example, a buy gets
                // limit 207.4 and a sell gets 192.6.
                builder.addDecimal64(44, isBuyOrder ? Decimal64Utils.add(marketPrice, priceDelta) : Decimal64Utils.subtract(marketPrice, priceDelta));
            }
        }

        // Each branch sets OrdType (40) and TimeInForce (59). The algo branches use the custom
        // type 'X' and add the duration.
        switch (destination) {
            case "ICEBERG":
                builder.addByte(40, (byte) 'X'); // Custom algo order type
                // Slice is 5% of the order quantity, rounded like the order quantity: 100 gives 5,
                // 30 gives 1.5 and then 1, 10 gives 0.5 and then 0, raised to the minimum quantity.
                @Decimal long sliceSize = roundOrderQuantity(Decimal64Utils.divideByInteger(Decimal64Utils.multiplyByInteger(orderQuantity, 5), 100)); // Trade 5% at time
                if (Decimal64Utils.isZero(sliceSize))
                    sliceSize = minOrderQuantity;
                builder.addString(DURATION, duration);
                builder.addBoolean(SHOW_ORDER, rnd.nextBoolean());
                // MaxFloor (111) carries the visible slice size.
                builder.addDecimal64(111, sliceSize);
                // TimeInForce is IOC ('3') or GTC ('1') at random.
                builder.addByte(59, rnd.nextBoolean() ? (byte) '3' : (byte) '1');
                break;
            case "TWAP":
            case "TWAPX":
                builder.addByte(40, (byte) 'X'); // Custom algo order type
                builder.addString(DURATION, duration);
                // Participation is 1 to 4 percent, written with two decimals.
                builder.addDouble(PARTICIPATION_PERCENT, 1 + rnd.nextInt(4), 2);
                builder.addByte(59, (byte) '1'); // Always GTC
                break;
            case "PVOL":
                builder.addByte(40, (byte) 'X'); // Custom algo order type
                builder.addString(DURATION, duration);
                builder.addDouble(PARTICIPATION_PERCENT, 1.0, 2);
                builder.addDouble(PARTICIPATION_VOLUME, 5.0, 2);
                builder.addByte(59, (byte) '1'); // Always GTC

                // A price timeout of 1 to 10 seconds, formatted like the duration; for example, 7
                // gives "00:00:07".
                int timeoutInSeconds = 1 + rnd.nextInt(10);
                String priceTimeout = String.format("00:%02d:%02d", timeoutInSeconds / 60, timeoutInSeconds %  60);
                builder.addString(PRICE_TIMEOUT_KEY, priceTimeout);
                break;
            default:
                // Limit ('2') when a price was added above, otherwise market ('1').
                builder.addByte(40, useLimitPrice ? (byte) '2' : (byte) '1');
                builder.addByte(59, (byte) '0'); // Always DAY
        }
    }

    /**
     * First truncates toward negative infinity to a step of 10^-orderQuantityPrecision, then
     * rounds half away from zero to a multiple of minOrderQuantity. With precision 0, 12.7 becomes
     * 12. With precision 1, 2.56 becomes 2.5 and then 3, so a fractional quantity can still round
     * up.
     */
    @Decimal
    public long roundOrderQuantity(@Decimal long quantity) {
        return Decimal64Utils.roundToNearestTiesAwayFromZero(
                Decimal64Utils.roundTowardsNegativeInfinity(quantity, Decimal64Utils.fromFixedPoint(1, orderQuantityPrecision)),
                minOrderQuantity);
    }

    /**
     * Runs the order schedule before the session's own timers and reports the sum of both as work
     * done.
     */
    @Override
    protected int processTimers(long now) {
        int workDone = 0;
        workDone += sendOrderNewRequestIfTime();
        workDone += super.processTimers(now);
        return workDone;
    }

    @Override
    protected int receiveMessages() {
        int fixMessagesCount = super.receiveMessages();
        // Reading at most 16 market data messages per pass keeps a busy stream from holding up FIX
        // processing.
        int marketDataMessageCount = receiveMarketDataMessages(16);
        return fixMessagesCount + marketDataMessageCount;
    }

    /**
     * Returns the number of messages read. Failures that reach this level are logged within the
     * budget, and the cursor is dropped so the next pass creates a new one.
     */
    private int receiveMarketDataMessages(int messageLimit) {
        try {
            if (this.cursor == null) {
                this.cursor = createMarketDataCursor(this.timebase, this.marketDataStreams);
            }

            if (this.cursor == null)
                return 0;

            return pollMarketDataMessages(messageLimit);

        } catch (Throwable e) {
            if (maxErrorsToLog-- > 0)
                LOG.error("Error reading market data: %s").with(e);

            // Errors raised while polling are caught inside pollMarketDataMessages and keep the
            // cursor. This catch handles cursor creation failures and Throwables that are not
            // Exceptions.
            this.cursor = null;
            return 0;
        }
    }

    /**
     * Stops at the limit, at the first null, or at the first exception. It returns how many
     * messages were fully handled before stopping.
     */
    private int pollMarketDataMessages(int messageLimit) {
        int messageRead = 0;
        try {
            for ( ; messageRead < messageLimit; ++messageRead) {
                InstrumentMessage message = next();

                // Null means no data is available right now; the batch ends without error.
                if (message == null)
                    break;

                onMarketDataMessage(message);
            }
        } catch (Exception e) {
            // Uses the same error budget as receiveMarketDataMessages; the batch ends but the
            // cursor stays.
            if (maxErrorsToLog-- > 0)
                LOG.error("MNarket message processor error: %s").with(e);
        }

        return messageRead;
    }

    private void onMarketDataMessage(InstrumentMessage message) {
        // Messages of other types in the stream are ignored.
        if (message instanceof MarketMessage) {
            InstrumentData orderBook = this.orderBooks.get(message.getSymbol());
            if (orderBook == null) {
                // A new book starts in waiting-for-snapshot mode with a level-two data model.
                orderBook = new InstrumentData(message.getSymbol(), OrderBookWaitingSnapshotMode.WAITING_FOR_SNAPSHOT, DataModelType.LEVEL_TWO);
                this.orderBooks.put(orderBook.getSymbol(), orderBook);
            }
            orderBook.update((MarketMessage) message);
        }
    }

    /**
     * Non-blocking read that returns the ready message, or null when the live cursor has nothing
     * yet. It throws when the cursor reports its end.
     */
    private InstrumentMessage next() {
        // Live cursor may be temporarily unavailable
        NextResult result = ((IntermittentlyAvailableCursor) this.cursor).nextIfAvailable();
        if (result == NextResult.OK) {
            return cursor.getMessage();
        }
        else if (result == NextResult.END_OF_CURSOR) {
            throw new IllegalStateException("Unexpected end of live cursor");
        }

        return null;
    }

    /**
     * Returns 1 only when an order was actually sent.
     */
    private int sendOrderNewRequestIfTime() {
        int workDone = 0;
        // Sends only after the due time has passed and only while application-connected.
        if (state.status() == SessionStatus.APPLICATION_CONNECTED && timeSource.time() > nextSendMs) {
            workDone += sendOrderNewRequest();
            // Advances from the previous due time, not from now, and does so even when no order
            // was built. After a stall the client catches up one order per pass. For example, with
            // a 1000 ms interval, a due time of 5000 checked at 7500 sends, and due times 6000 and
            // 7000 then send on the next two passes.
            nextSendMs += sendIntervalMs;
        }
        return workDone;
    }


    /**
     * On a send timeout it disconnects unless already disconnected; any other failure goes to
     * processError. Both cases rethrow to the caller.
     */
    @Override
    protected void sendAppMessage(ByteSequence msgType, Buffer buffer, int offset, int length) {
        try {
            sendMessage(msgType, buffer, offset, length);
        } catch (TimeoutException e) {
            if (state.status() != SessionStatus.DISCONNECTED) {
                disconnect(e.getMessage());
            }
            throw e;
        } catch (Exception e) {
            processError(e);
            throw e;
        }
    }

    private int sendOrderNewRequest() {
        // The builder writes into messageBuffer, which was wrapped on connect, so its size after
        // building is the length to send from offset 0.
        this.builder.clear();
        if (makeNewOrderRequest(this.builder)) {
            try {
                // Sent as message type NewOrderSingle.
                sendAppMessage(MsgType.ORDER_SINGLE, this.messageBuffer, 0, this.builder.size());
                return 1;
            } catch (TimeoutException e) {
                // send fails
            }
        }
        // A timeout has already disconnected the session in sendAppMessage; other exceptions
        // propagate out of processTimers.
        return 0;
    }

    // --------------------------------------------------------------------------------------------------------
    //                          Start here:
    // --------------------------------------------------------------------------------------------------------
    public static void main(String[] args) {
        // Options are built first so the usage text can be printed when parsing fails.
        Options options = createOptions();

        try {
            CommandLine cmd = new DefaultParser().parse(options, args);
            String host = cmd.getOptionValue("host", "localhost");
            String failoverHost = cmd.getOptionValue("failoverHost", null);
            int port = Integer.parseInt(cmd.getOptionValue("port", "9001"));
            // Zero means no failover port; createSessionContext then relies on failoverHost alone.
            int failoverPort = Integer.parseInt(cmd.getOptionValue("failoverPort", "0"));
            String password = cmd.getOptionValue("password");
            int orderIntervalMs = Integer.parseInt(cmd.getOptionValue("interval", "1000"));
            String targetCompId = cmd.getOptionValue("targetCompId", "LANSAREN");
            String clientCompId = cmd.getOptionValue("clientCompId", "TCLIENT1");
            // Accepts a comma list with optional spaces, so "ICEBERG , TWAP" gives ICEBERG and
            // TWAP.
            String[] destinations = cmd.getOptionValue("dest", "NIAGARA").split("\\s*,\\s*");
            String exchange = cmd.getOptionValue("exchange");
            // When null, the TimeBase connection comes from the Ember configuration.
            String timebaseUrl = cmd.getOptionValue("timebase");
            double volumeRatio = Double.parseDouble(cmd.getOptionValue("volumeRatio", "0.1"));
            int orderQuantityPrecision = Integer.parseInt(cmd.getOptionValue("orderQuantityPrecision", "0"));
            // When absent, stream keys come from the configuration's live pricing streams.
            String marketDataStream = cmd.getOptionValue("marketDataStream");

            execute(host, failoverHost, port, failoverPort, targetCompId, clientCompId, password, orderIntervalMs,
                    destinations, exchange, volumeRatio, orderQuantityPrecision, timebaseUrl, marketDataStream);
        } catch (ParseException e) {
            // Parse errors print the usage text; other failures, including bad numbers, print a
            // stack trace to stdout.
            System.out.println("Error occurred: " + e.getMessage());
            printHelp(options);
        } catch (Exception e) {
            System.out.println("Error occurred: " + e.getMessage());
            e.printStackTrace(System.out);
        }
    }

    private static Options createOptions() {
        Options options = new Options();
        // The option types are descriptive only; main reads every value as a string and parses it
        // itself.
        options.addOption(Option.builder("host").desc("FIX Gateway host").type(String.class).hasArg().build());
        options.addOption(Option.builder("failoverHost").desc("Failover FIX Gateway host").type(String.class).hasArg().build());
        options.addOption(Option.builder("port").desc("Main port (client N will attempt to connect to basePort+N)").type(Number.class).hasArg().build());
        options.addOption(Option.builder("failoverPort").desc("Failover port for each client session").type(Number.class).hasArg().build());
        options.addOption(Option.builder("targetCompId").desc("TargetCompId (default is LANSAREN)").hasArg().build());
        options.addOption(Option.builder("clientCompId").desc("Client CompID (default is TCLIENT1)").type(Integer.class).hasArg().build());
        options.addOption(Option.builder("password").desc("FIX Session password (optional)").type(Number.class).hasArg().build());
        options.addOption(Option.builder("interval").desc("Interval between orders in millis, default is 1000").type(Number.class).hasArg().build());
        options.addOption(Option.builder("dest").desc("Destination (default is NIAGARA)").type(String.class).hasArg().build());
        options.addOption(Option.builder("exchange").desc("Exchange").type(String.class).hasArg().build());
        options.addOption(Option.builder("orderQuantityPrecision").desc("Order quantity precision (default 0)").type(Integer.class).hasArg().build());
        options.addOption(Option.builder("timebase").desc("Timebase URL").type(String.class).hasArg().build());
        options.addOption(Option.builder("marketDataStream").desc("Market data stream").type(String.class).hasArg().build());
        options.addOption(Option.builder("idleStrategy").desc("Idle strategy. One of: backoff, yield, spin").type(String.class).hasArg().build());
        options.addOption(Option.builder("volumeRatio").desc("Order quantity to trade volume ratio. Default is 0.1").type(Double.class).hasArg().build());

        return options;
    }

    private static void printHelp(Options options) {
        // Prints usage at width 100 with a generated syntax line.
        new HelpFormatter().printHelp(100, TradeAlgoClient.class.getSimpleName(), null, options, null, true);
    }

    /**
     * Blocks until shutdown. TimeBase is opened in try-with-resources, so it closes only after the
     * worker runner has stopped.
     */
    private static void execute(String host, String failoverHost, int port, int failoverPort, String targetCompId,
                                String clientCompId, String password, int orderIntervalMs, String[] destinations,
                                String exchange, double volumeRatio, int orderQuantityPrecision,
                                String timebaseUrl, String marketDataStream) {
        final Config config = EmberConfig.load();

        // Set Thread Factory:
        EmberAppHelper.createThreadFactories(config);

        final List<String> marketDataStreamKeys;
        if (marketDataStream != null)
            marketDataStreamKeys = Collections.singletonList(marketDataStream);
        else {
            // Without an explicit stream, the configuration must list live pricing streams, or
            // startup fails here.
            if (!config.hasPath("pricing.settings.liveSubscription.streams"))
                throw new IllegalArgumentException("Ember configuration must have Live Pricing Service configured");

            marketDataStreamKeys = config.getStringList("pricing.settings.liveSubscription.streams");
        }

        System.out.println("Connecting to timebase");
        try (DXTickDB timebase = createAndOpenTimeBase(config, timebaseUrl)) {
            DXTickStream[] marketDataStreams = TimebaseUtil.getStreams(timebase, marketDataStreamKeys);

            System.out.println("Building list of instruments");
            // The instrument snapshot is prepared before the FIX session starts.
            EmberAppHelper.createInstrumentSnapshot(config, timebase);

            SessionContext context = createSessionContext(host, failoverHost, port, failoverPort, targetCompId, clientCompId);

            TradeAlgoClient client = new TradeAlgoClient(context, timebase, marketDataStreams, password,
                orderIntervalMs, destinations, exchange, volumeRatio, orderQuantityPrecision);
            // The client runs as the worker on its own thread, using a sleeping idle strategy
            // between passes.
            WorkerRunner runner = new WorkerRunner(Thread::new, client, new SleepingIdleStrategy(25000));
            runner.open();
            // Waits for the shutdown signal, then stops the worker before TimeBase closes.
            new ShutdownSignal().await();
            runner.close();
        }
    }

    /**
     * Without a URL, the connection is built from the Ember configuration. With a URL, the URL is
     * opened directly and the application name is set afterwards.
     */
    private static DXTickDB createAndOpenTimeBase(Config config, String timebaseUrl) {
        if (timebaseUrl == null)
            return EmberAppHelper.createAndOpenTimeBase(config, true, "AlgoClient");

        DXTickDB timebase = TickDBFactory.openFromUrl(timebaseUrl, true);
        TickDBFactory.setApplicationName("AlgoClient");
        return timebase;
    }

    private static TickCursor createMarketDataCursor(DXTickDB timebase, DXTickStream[] marketDataStreams) {
        // next casts the resulting cursor to IntermittentlyAvailableCursor, so reads are polled
        // rather than blocking.
        SelectionOptions options = new SelectionOptions(false, true);
        options.allowLateOutOfOrder = true;
        options.typeLoader = ParentIgnoringTypeLoader.INSTANCE;
        // Starts from the earliest possible timestamp, passes null entity and type filters, and
        // reads all given streams.
        TickCursor cursor = timebase.select(Long.MIN_VALUE + 1, options, null, (CharSequence[]) null, marketDataStreams);
        // The listener does nothing; new data is picked up by polling in next.
        cursor.setAvailabilityListener(() -> {
        });
        return cursor;
    }

    private static SessionContext createSessionContext(String host, String failoverHost, int port, int failoverPort, String targetCompId, String clientCompId) {
        SessionId sessionId = new SessionId(clientCompId, targetCompId);
        // A FIX 4.4 initiator that resets sequence numbers on logon and logs to standard output.
        SessionContext context = new SessionContext(host, port, SessionType.INITIATOR, FixVersion.FIX44, sessionId)
            .resetSeqNumsOnLogon(true)
            .log(new SystemOutputLog());

        // Logon timeout of 45 seconds, given in milliseconds.
        context.logonTimeout((int) Duration.ofSeconds(45).toMillis());

        // Configure failover:
        if (failoverHost != null || failoverPort > 0) {
            // Failover is set up when either part is given, and the missing part falls back to the
            // primary. For example, -failoverPort 9002 alone adds a backup on the same host at
            // port 9002.
            failoverHost = (failoverHost != null) ? failoverHost : host;
            failoverPort = (failoverPort != 0) ? failoverPort : port;

            InetSocketAddress primaryAddress = new InetSocketAddress(host, port);
            InetSocketAddress backupAddress = new InetSocketAddress(failoverHost, failoverPort);
            SocketOptions channelOptions = context.makeSocketOptions();
            // Primary connector first, backup second; both share the socket options, clock and
            // connect interval.
            FailoverConnector connector = new FailoverConnector(new Connector[] {
                new InitiatorConnector(primaryAddress, channelOptions, context.clock(), context.connectInterval()),
                new InitiatorConnector(backupAddress, channelOptions, context.clock(), context.connectInterval())
            });

            context.connector(connector);
        }
        return context;
    }
}
