/*
 * Computes per-exchange daily trading volume, in one main currency, from the trade report events
 * in an order journal, and writes one record per exchange per completed UTC day to a TimeBase
 * volume stream. publishTradingVolumes resumes after the newest record already in that stream, or
 * starts numberOfDays back, and feeds journal messages through an enriching order processor into
 * handleNextMessage. handleNextMessage buckets each new trade into the current MarketDay, writing
 * and advancing days as trade times pass them. It converts amounts using FX rates that the inner
 * CurrencyRates reads forward from the market streams. Processing stops at the first day that has
 * not yet ended.
 */
package lansaren.ember.tools;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;
import com.typesafe.config.Config;

import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.clock.EpochClock;
import lansaren.anvil.util.clock.SystemEpochClock;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.ember.app.EmberAppHelper;
import lansaren.ember.app.EmberConfig;
import lansaren.ember.app.ThreadFactories;
import lansaren.ember.app.fee.tb.DailyTradingVolumeMessage;
import lansaren.ember.app.fee.tb.TradeVolumeTrackingUtils;
import lansaren.ember.bus.client.api.MultiplexedSubscriber;
import lansaren.ember.journal.reader.EmberBinaryJournalReader;
import lansaren.ember.message.common.ApiMessage;
import lansaren.ember.message.trade.OrderCancelRequest;
import lansaren.ember.message.trade.OrderNewRequest;
import lansaren.ember.message.trade.OrderReplaceRequest;
import lansaren.ember.message.trade.OrderStatusRequest;
import lansaren.ember.message.trade.OrderTradeReportEvent;
import lansaren.ember.message.trade.TradeApiMessage;
import lansaren.ember.service.InstrumentSnapshot;
import lansaren.ember.service.OrderMessageDispatcher;
import lansaren.ember.service.OrderMessageHandler;
import lansaren.ember.service.engine.EngineInstrumentInfo;
import lansaren.ember.service.engine.EngineSecurityMetadataService;
import lansaren.ember.service.oms.cache.OrdersCacheSettings;
import lansaren.ember.service.op.EnrichedOrder;
import lansaren.ember.service.op.EnrichingOrderProcessor;
import lansaren.ember.service.price.api.PricingService;
import lansaren.ember.timebase.util.ParentIgnoringTypeLoader;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;
import lansaren.qsrv.hf.pub.InstrumentMessage;
import lansaren.qsrv.hf.pub.InstrumentMessageInfo;
import lansaren.qsrv.hf.pub.InstrumentType;
import lansaren.qsrv.hf.tickdb.pub.DXTickDB;
import lansaren.qsrv.hf.tickdb.pub.DXTickStream;
import lansaren.qsrv.hf.tickdb.pub.SelectionOptions;
import lansaren.qsrv.hf.tickdb.pub.TickCursor;
import lansaren.qsrv.hf.tickdb.pub.TickDBFactory;
import lansaren.qsrv.hf.tickdb.pub.TickLoader;
import lansaren.timebase.api.messages.AggressorSide;
import lansaren.timebase.api.messages.universal.BaseEntryInfo;
import lansaren.timebase.api.messages.universal.PackageHeader;
import lansaren.timebase.api.messages.universal.TradeEntry;
import lansaren.util.time.TimeUnit;

import java.io.Closeable;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Consumer;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class DailyVolumePublisher implements Closeable {

    private static final Log            LOG = LogFactory.getLog(DailyVolumePublisher.class);
    private static final EpochClock     clock = SystemEpochClock.INSTANCE;

    /**
     * A single message instance is refilled and sent for every record, so nothing may keep a
     * reference to it after writeTradingVolume returns.
     */
    private DailyTradingVolumeMessage   volumeMessage;

    /**
     * Alphanumeric-encoded code, compared directly with instrument currency codes from the
     * security metadata.
     */
    @Alphanumeric
    private final long                  mainCurrencyCode;
    private final DXTickDB              timebase;
    private final EngineSecurityMetadataService smd;
    private final DXTickStream          volumeStream;
    private final TickLoader<InstrumentMessageInfo> volumeLoader;

    private final DXTickStream[]        marketStreams;
    private final boolean               dryRun;
    private CurrencyRates               currencyRates;

    /**
     * Day currently being accumulated; it is only ever moved forward by advance.
     */
    private MarketDay                   marketDay = null;
    /**
     * Sequence of the last trade included, or the sequence stored in the resumed record; 0 means
     * nothing to resume from, which also enables the old-trade filter in handleNextMessage.
     */
    private long                        lastProcessedMessageId = 0;
    /**
     * Keys are alphanumeric exchange ids and values are Decimal64 longs; keys are never removed,
     * only zeroed by clear.
     */
    private Map<Long, Long>             dayTradingVolumes = new HashMap<>(); // exchangeId -> trading volume

    /**
     * Set once a trade falls in a day that has not finished, so later journal messages are ignored
     * and reading stops.
     */
    private boolean                     done = false;

    // Trade counters reported in the log for each written day
    private int                         totalTradeCount, includedTradeCount;

    public DailyVolumePublisher(String mainCurrency, String timebaseUrl, String[] marketStreamKeys,
            String volumeStreamKey, Config config, boolean dryRun) throws Exception {
        this.mainCurrencyCode = AlphanumericCodec.encode(mainCurrency);
        this.dryRun = dryRun;
        this.volumeMessage = new DailyTradingVolumeMessage();

        timebase = TickDBFactory.openFromUrl(timebaseUrl, false);
        smd = createSMD(timebase, config);
        volumeStream = TradeVolumeTrackingUtils.getOrCreateStream(timebase, volumeStreamKey);
        volumeLoader = volumeStream.createLoader();

        marketStreams = new DXTickStream[marketStreamKeys.length];
        for (int i = 0; i < marketStreamKeys.length; i++) {
            marketStreams[i] = timebase.getStream(marketStreamKeys[i]);
            // A missing stream releases what the constructor already opened before failing, since
            // the caller never gets an object to close.
            if (marketStreams[i] == null) {
                close();
                throw new IllegalArgumentException("No stream found with name " + marketStreamKeys[i]);
            }
        }
    }

    /**
     * Find the last DailyTradingVolume message inserted after the given start time
     * in the volume output stream
     *
     * @param searchStartTime start time for the search of the last DailyTradingVolume message
     * @return null if no DailyTradingVolume message found
     */
    private DailyTradingVolumeMessage findLastVolumeMessage(long searchStartTime) {
        SelectionOptions options = new SelectionOptions();
        // Reversed selection starting at the current time walks the stream from newest to oldest,
        // so the first volume message found is the latest one.
        options.setReversed(true);

        TickCursor cursor = volumeStream.select(clock.time(), options, null, (CharSequence[]) null);
        try {
            while (cursor.next()) {
                InstrumentMessage message = cursor.getMessage();
                // Messages are met in descending time, so once one is older than the search start
                // no matching record can follow.
                if (message.getTimeStampMs() < searchStartTime)
                    return null;
                if (message instanceof DailyTradingVolumeMessage)
                    return (DailyTradingVolumeMessage) message;
            }
        } finally {
            cursor.close();
        }
        return null;
    }

    /**
     * Write all computed trading volumes for the given day
     */
    private void writeTradingVolume(Map<Long, Long> tradingVolumes, long sequenceNumber, MarketDay day) {
        // The map also holds zeroed entries for exchanges seen on earlier days, so those exchanges
        // get a zero-volume record for days without trades.
        for (Map.Entry<Long, Long> entry : tradingVolumes.entrySet()) {
            volumeMessage.setTimeStampMs(day.getEndTime());
            // The record symbol is the decoded exchange id, not an instrument symbol.
            volumeMessage.setSymbol(AlphanumericCodec.decode(entry.getKey()));
            volumeMessage.setVolume(Decimal64Utils.toDouble(entry.getValue()));
            // Every record of a day carries the sequence of the last included trade;
            // publishTradingVolumes reads it back to skip trades already counted.
            volumeMessage.setSequenceNumber(sequenceNumber);

            // In dry-run mode records are still built and logged, only the send is skipped.
            if (!dryRun) {
                volumeLoader.send(volumeMessage);
            }

            LOG.info("Timestamp: %s, Symbol: %s, Volume: %s, Sequence number: %s")
                    .withTimestamp(volumeMessage.getTimeStampMs()).with(volumeMessage.getSymbol()).
                    with(volumeMessage.getVolume()).with(volumeMessage.getSequenceNumber());
        }
        LOG.info("Processed %s trade messages from the journal for %s. Included %s trade messages in calculated volume")
                .with(totalTradeCount).withTimestamp(day.getEndTime()).with(includedTradeCount);
        // Counters are per day, so they are reset after each day is logged.
        totalTradeCount = includedTradeCount = 0;
    }

    /**
     * Compute trading volume for the trade based on trade time currency conversion rates
     *
     * @param tradeEvent exchange trade event
     * @return trade volume in the main currency
     */
    @Decimal
    private long computeTradeVolume(OrderTradeReportEvent tradeEvent) {
        // Notional in the instrument's own currency, as Decimal64 price times quantity.
        long tradeAmount = Decimal64Utils.multiply(tradeEvent.getTradePrice(), tradeEvent.getTradeQuantity());

        EngineInstrumentInfo info = smd.get(tradeEvent.getSymbol());
        // Instruments unknown to the metadata service are counted unconverted, as if already in
        // the main currency.
        if (info != null && info.getCurrency() != mainCurrencyCode) {
            // The rate is the main-currency price of one unit of the instrument currency, e.g. a
            // rate of 1.1 turns a 100 amount into 110.
            long rate = currencyRates.getRate(info.getCurrency());
            if (Decimal64Utils.isNaN(rate)) {
                throw new RuntimeException("Rate is not available for " + AlphanumericCodec.decode(tradeEvent.getCurrency())
                        + " on " + AlphanumericCodec.decode(tradeEvent.getExchangeId()));
            }
            tradeAmount = Decimal64Utils.multiply(tradeAmount, rate);
        }

        return tradeAmount;
    }

    /**
     * Compute daily trading volume from reader's journal
     *
     * @param reader an open journal reader
     * @param numberOfDays maximum number of past days for which volume is computed
     */
    public void publishTradingVolumes(EmberBinaryJournalReader reader, int numberOfDays) {
        // Resets per-run state so that a second call on the same object starts from the volume
        // stream again.
        done = false;
        clear(dayTradingVolumes);

        // With numberOfDays 30 this is exactly 30 days before now; the search and the first day
        // both start from it.
        final long firstDayTime = clock.time() - numberOfDays * MarketDay.ONE_DAY;
        DailyTradingVolumeMessage message = findLastVolumeMessage(firstDayTime);

        // Record timestamps are day end times, i.e. the next UTC midnight, so a record stamped at
        // the midnight opening day D makes processing resume with day D.
        marketDay = MarketDay.of(message == null ? firstDayTime : message.getTimeStampMs());
        lastProcessedMessageId = message == null ? 0 : message.getSequenceNumber();

        // It makes no sense to publish volume if there was no full market day closed
        if (marketDay.endsAfter(clock.time())) {
           return;
        }

        // The FX cursor starts three days before the first day so that rates from earlier quotes
        // are already known when the first trades arrive.
        currencyRates = new CurrencyRates(timebase, marketStreams,
                marketDay.getStartTime() - 3 * MarketDay.ONE_DAY, smd);

        // Journal messages pass through the dispatcher into the enriching processor, which reports
        // to MultiplexedHandler and from there to handleNextMessage.
        EnrichingOrderProcessor<EnrichedOrder> processor = new EnrichingOrderProcessor<>(
                new MultiplexedHandler(this::handleNextMessage), EnrichedOrder::new, null, OrdersCacheSettings.makeDefault());
        OrderMessageDispatcher dispatcher = new OrderMessageDispatcher(processor);
        // Only trade API messages are dispatched; other journal records are dropped here.
        Consumer<Object> messageConsumer = o -> {
            if (o instanceof TradeApiMessage) {
                dispatcher.dispatch((TradeApiMessage) o);
            }
        };

        while (reader.read(messageConsumer)) {
            // done is checked after every read so that reading stops at the first unfinished day
            // instead of scanning the rest of the journal.
            if (done) {
                return;
            }
        }

        // Fill empty records if journal has no trades for particular day, to do so
        // we need to write daily trading volume records with 0 value
        while (marketDay.endsBefore(clock.time())) {
            writeTradingVolume(dayTradingVolumes, lastProcessedMessageId, marketDay);
            clear(dayTradingVolumes); // reset dayTradingVolumes map after write to save object allocation
            marketDay.advance();
        }
    }

    private void handleNextMessage(ApiMessage lastMessage) {
        if (done) {
            return;
        }

        if (lastMessage instanceof OrderTradeReportEvent) {
            // This counts every trade event read, including those skipped below, while
            // includedTradeCount counts only the ones added.
            ++totalTradeCount;

            OrderTradeReportEvent tradeEvent = (OrderTradeReportEvent) lastMessage;
            long tradeTime = tradeEvent.getTimestamp();

            // skip already processed messages
            if (lastProcessedMessageId > 0 && tradeEvent.getSequence() <= lastProcessedMessageId) {
                return;
            }

            // skip message from old archive, it is too far in the past
            if (lastProcessedMessageId == 0 && marketDay.startsAfter(tradeTime)) {
                return;
            }

            // A trade two days past the current day first writes that day, then an empty following
            // day, leaving marketDay on the trade's day.
            while (marketDay.endsBefore(tradeTime)) {
                writeTradingVolume(dayTradingVolumes, lastProcessedMessageId, marketDay);
                clear(dayTradingVolumes); // reset dayTradingVolumes map after write to save object allocation
                marketDay.advance();
            }

            // We shouldn't compute volume for the market day if it didn't finish
            if (marketDay.endsAfter(clock.time())) {
                done = true;
                return;
            }

            // Rates must be brought up to the trade time before conversion; trade times are
            // assumed not to go backwards because the FX cursor only moves forward.
            currencyRates.updateRates(tradeTime);

            // A missing key means the first trade for that exchange, which starts from zero.
            Long dayTradingVolume = dayTradingVolumes.get(tradeEvent.getExchangeId());
            dayTradingVolume = Decimal64Utils.add(dayTradingVolume == null ? Decimal64Utils.ZERO : dayTradingVolume,
                    computeTradeVolume(tradeEvent));
            dayTradingVolumes.put(tradeEvent.getExchangeId(), dayTradingVolume);

            ++includedTradeCount;
            // Kept as the resume point written with the day's records.
            lastProcessedMessageId = tradeEvent.getSequence();
        }
    }

    /**
     * Values are replaced rather than keys removed, which keeps exchanges in later records; put on
     * an existing key is not a structural change, so iterating the key set while doing it is
     * allowed.
     */
    private void clear(Map<Long, Long> dayTradingVolumes) {
        Long zero = Decimal64Utils.ZERO;
        for (Long key : dayTradingVolumes.keySet()) {
            dayTradingVolumes.put(key, zero);
        }
    }

    @Override
    public void close() {
        // currencyRates exists only after publishTradingVolumes got past its early return, so it
        // may be null here.
        if (currencyRates != null)
            currencyRates.cursor.close();
        if (volumeLoader != null)
            volumeLoader.close();
        if (timebase != null)
            timebase.close();
    }

    /**
     * Loads the instrument snapshot and pricing service from config and registers every instrument
     * with the metadata service used for currency lookups.
     */
    private static EngineSecurityMetadataService createSMD(DXTickDB timebase, Config config) {
        InstrumentSnapshot instrumentSnapshot = EmberAppHelper.createInstrumentSnapshot(config, timebase);
        PricingService pricingService = EmberAppHelper.createPricingService(config, timebase, instrumentSnapshot, ThreadFactories.DEFAULT);
        EngineSecurityMetadataService result =  new EngineSecurityMetadataService(pricingService, instrumentSnapshot.size());
        instrumentSnapshot.forEach(result);
        return result;
    }

    public static void main(String[] args) throws Exception {
        final Options options = createOptions();
        try {
            final CommandLine cmd = new DefaultParser().parse(options, args);
            // Stream keys are split on commas with any surrounding whitespace removed.
            final String[] marketStreamKeys = cmd.getOptionValue("marketStreams").split("\\s*,\\s*");
            // A null key is passed on when the option is absent; the stream name is chosen by
            // TradeVolumeTrackingUtils.
            final String volumeStreamKey = cmd.getOptionValue("volumeStream", null);
            final boolean dryRun = cmd.hasOption("dryRun");
            final String timebaseUrl = cmd.getOptionValue("timebase", "dxtick://localhost:8011");
            // A non-numeric value throws NumberFormatException, which is reported by the generic
            // handler, not with the help text.
            final int numberOfDays = Integer.parseInt(cmd.getOptionValue("maxDays", "30"));
            final String mainCurrency = cmd.getOptionValue("currency", "USD");

            if (!timebaseUrl.startsWith("dxtick://")) {
                throw new ParseException("Unexpected timebase URL parameter: " + timebaseUrl);
            }
            if (numberOfDays <= 0) {
                throw new ParseException("maxDay value must be a positive number");
            }

            Config config = EmberConfig.load();
            final DailyVolumePublisher volumePublisher = new DailyVolumePublisher(mainCurrency,
                    timebaseUrl, marketStreamKeys, volumeStreamKey, config, dryRun);

            // Close volume publisher on exit
            Runtime.getRuntime().addShutdownHook(new Thread(volumePublisher::close));

            try (EmberBinaryJournalReader reader = EmberAppHelper.createObjectJournalReader(config)) {
                volumePublisher.publishTradingVolumes(reader, numberOfDays);
            } finally {
                volumePublisher.close();
            }
        } catch (ParseException e) {
            System.out.println("Error occurred: " + e.getMessage());
            printHelp(options);
        } catch (Exception e) {
            System.out.println("Error occurred: " + e.getMessage());
            e.printStackTrace(System.out);
        }
    }

    /**
     * Option names are single-dash short options, e.g. -maxDays 10; only marketStreams is
     * required.
     */
    private static Options createOptions() {
        Options options = new Options();
        options.addOption(Option.builder("marketStreams").desc(
                "Comma-separated list of market streams that provide data about market prices of currencies on exchanges")
                .required().hasArg().numberOfArgs(1).build());
        options.addOption(Option.builder("volumeStream").desc("Volume stream where computed trading volume records will " +
                "be written (default is \"tradingVolumes\")").hasArg().numberOfArgs(1).build());
        options.addOption(Option.builder("timebase").desc("Timebase URL (default is dxtick://localhost:8011)").
                type(String.class).hasArg().numberOfArgs(1).build());
        options.addOption(Option.builder("dryRun").desc("Execute a dry run with trading volumes written to the console only")
                .hasArg(false).build());
        options.addOption(Option.builder("maxDays").desc("Maximum number of days for which trading volume is computed " +
                "(default is 30)").type(Integer.class).hasArg().numberOfArgs(1).build());
        options.addOption(Option.builder("currency").desc("Currency in which trading volume is computed (default \"USD\")")
                .hasArg().numberOfArgs(1).build());
        return options;
    }

    private static void printHelp(Options options) {
        HelpFormatter formatter = new HelpFormatter();
        // Prints at width 100 with an automatically generated usage line.
        formatter.printHelp(100, DailyVolumePublisher.class.getSimpleName(), null, options, null, true);
    }

    /**
     * Tracks the main-currency price of each base currency from FX trade entries, reading the
     * market streams forward in time only.
     */
    private class CurrencyRates {
        /**
         * Keys are alphanumeric currency codes and values are Decimal64 rates.
         */
        private final Map<Long, Long> rateInfo = new HashMap<>();
        private final TickCursor cursor;
        /**
         * The next FX package not yet applied, kept because it was read but lies after the last
         * requested time.
         */
        private PackageHeader packageHeader;
        private EngineSecurityMetadataService smd;

        public CurrencyRates(DXTickDB timebase, DXTickStream[] marketStreams, long startTime,
                EngineSecurityMetadataService smd) {
            assert (marketStreams != null && marketStreams.length > 0);
            SelectionOptions options = new SelectionOptions();
            options.typeLoader = ParentIgnoringTypeLoader.INSTANCE;
            cursor = timebase.select(startTime, options, null, (CharSequence[]) null, marketStreams);
            this.smd = smd;
        }

        /**
         * Skips everything that is not an FX package header; returns null when the cursor is
         * exhausted.
         */
        private PackageHeader readNextFXMessage() {
            while (cursor.next()) {
                InstrumentMessage message = cursor.getMessage();
                if ((message.getInstrumentType() == InstrumentType.FX)
                        && message instanceof PackageHeader)
                    return (PackageHeader) message;
            }
            return null;
        }

        /**
         * Updates currency rates to the state they have at time in milliseconds specified
         * by timeMs parameter
         *
         * @param timeMs time in milliseconds
         */
        public void updateRates(long timeMs) {
            // Null either before the first read or after the cursor ran out; in the latter case
            // another read is attempted.
            if (packageHeader == null) {
                packageHeader = readNextFXMessage();
            }

            // Applies every package up to timeMs inclusive; for packages at 10:00 and 10:05 and a
            // trade at 10:02, only the 10:00 package is applied and the 10:05 one waits.
            while (packageHeader != null && packageHeader.getTimeStampMs() <= timeMs) {
                String symbol = packageHeader.getSymbol().toString();
                EngineInstrumentInfo info = smd.get(symbol);
                // Only pairs quoted in the main currency are used, so a trade price on such a pair
                // is the main-currency value of its base currency.
                if (info != null && info.getCurrency() == mainCurrencyCode) {
                    for (BaseEntryInfo entry : packageHeader.getEntries()) {
                        if (entry instanceof TradeEntry) {
                            TradeEntry tradeEntry = (TradeEntry) entry;
                            // Only trades without a BUY aggressor update the rate of the base currency
                            if (tradeEntry.getSide() != AggressorSide.BUY) {
                                setRate(info.getBaseCurrency(), tradeEntry.getPrice());
                            }
                        }
                    }
                }

                packageHeader = readNextFXMessage();
            }
        }

        @Decimal
        public long getRate(@Alphanumeric long currency) {
            // Decimal64Utils.NULL is returned when no rate is known for the currency
            return rateInfo.containsKey(currency) ? rateInfo.get(currency) : Decimal64Utils.NULL;
        }

        public void setRate(@Alphanumeric long currency, @Decimal long rate) {
            rateInfo.put(currency, rate);
        }
    }

    /**
     * A one-day UTC span starting at midnight, with the start inclusive and the end exclusive.
     */
    private static class MarketDay {

        private static long ONE_DAY = TimeUnit.DAY.getSizeInMilliseconds();
        private long start;
        private long end;

        public static MarketDay of(long timeMs) {

            // Truncates the time to midnight UTC, e.g. any time during a UTC day maps to that
            // day's 00:00.
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calendar.setTimeInMillis(timeMs);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            long dayStart = calendar.getTimeInMillis();
            if (timeMs < dayStart)
                dayStart -= ONE_DAY;

            return new MarketDay(dayStart);
        }

        private MarketDay(long startTime) {
            start = startTime;
            end = startTime + ONE_DAY;
        }

        /**
         * @return start time of the day span in UTC milliseconds
         */
        public long getStartTime() {
            return start;
        }

        /**
         * @return end time of the day span in UTC milliseconds
         */
        public long getEndTime() {
            return end;
        }

        /**
         * @return True if day starts after the time in milliseconds specified by timeMs
         * parameter, false otherwise
         */
        public boolean startsAfter(long timeMs) {
            return timeMs < start;
        }

        /**
         * @return True if day ends before the time in milliseconds specified by timeMs
         * parameter, false otherwise
         */
        public boolean endsBefore(long timeMs) {
            return timeMs >= end;
        }

        /**
         * @return True if day ends after the time in milliseconds specified by timeMs
         * parameter, false otherwise
         */
        public boolean endsAfter(long timeMs) {
            return timeMs < end;
        }

        /**
         * Moves market day span to a new day
         */
        public void advance() {
            // Days stay contiguous: the new start is exactly the old end.
            start = end;
            end += ONE_DAY;
        }
    }

    /**
     * The request callbacks are empty, so order requests contribute nothing; handleNextMessage
     * acts only on trade report events.
     */
    private static final class MultiplexedHandler extends MultiplexedSubscriber implements OrderMessageHandler {
        public MultiplexedHandler(Consumer<ApiMessage> consumer) {
            super(consumer);
        }

        @Override
        public void onNewOrderRequest(OrderNewRequest request) {
        }

        @Override
        public void onReplaceOrderRequest(OrderReplaceRequest request) {
        }

        @Override
        public void onCancelOrderRequest(OrderCancelRequest request) {
        }

        public void onOrderStatusRequest(OrderStatusRequest request) {
        }
    }
}
