/*
 * Keeps one volume-tiered fee lookup per exchange and refreshes their rates once a day from 30
 * days of stored daily volumes. The constructor sums the volumes at once, and register uses these
 * sums as each exchange's starting volume. It also computes the first scheduled run and prepares a
 * daemon thread, which open starts. That thread sleeps on aliveLatch until the scheduled time,
 * recomputes the totals and pushes them to every registered lookup. close counts the latch down,
 * which wakes the sleeping thread and stops any scan or retry loop in progress.
 */
package lansaren.ember.app.fee.tb;

import lansaren.anvil.util.annotation.Alphanumeric;
import lansaren.anvil.util.annotation.Timestamp;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.ember.service.algorithm.util.OrderAttributesParser;
import lansaren.ember.service.fees.ExchangeFeesProvider;
import lansaren.ember.service.fees.FeeSchedule;
import lansaren.ember.service.fees.FeeScheduleLookup;
import lansaren.ember.service.timebase.TimebaseUtil;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;
import lansaren.qsrv.hf.pub.InstrumentMessage;
import lansaren.qsrv.hf.tickdb.pub.DXTickDB;
import lansaren.qsrv.hf.tickdb.pub.DXTickStream;
import lansaren.qsrv.hf.tickdb.pub.SelectionOptions;
import lansaren.qsrv.hf.tickdb.pub.StreamTruncatedException;
import lansaren.qsrv.hf.tickdb.pub.TickCursor;
import lansaren.util.collections.generated.LongEnumeration;
import lansaren.util.collections.generated.LongToDoubleHashMap;
import lansaren.util.collections.generated.LongToObjectHashMap;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

class VolumeTrackingFeeScheduleLookupProvider implements ExchangeFeesProvider, Runnable {
    private static final int    TRADE_VOLUME_PERIOD_DAYS = 30;
    private static final Log LOGGER = LogFactory.getLog(VolumeTrackingFeeScheduleLookup.class);

    private final DXTickDB timebase;
    /** the time series to use to load the trading volume */
    private final List<String> tradeVolumeStreams;

    /**
     * Totals from construction time, or null when there was no timebase or no stream. register
     * reads only this snapshot, never a later recalculation.
     */
    private final LongToDoubleHashMap initialTradingVolumeByExchange;

    private final LongToObjectHashMap<VolumeTrackingFeeScheduleLookup> feeScheduleByExchange = new LongToObjectHashMap<>();

    /**
     * The next scheduled recalculation time. After construction only the worker thread reads it,
     * and a successful run moves it forward one day.
     */
    private final Calendar timerCalendar;
    private Thread volumeCalcRunnerThread;
    /**
     * A count of 1 means the provider is open. close drops it to 0, and every loop in this class
     * checks it.
     */
    private final CountDownLatch aliveLatch = new CountDownLatch(1);

    VolumeTrackingFeeScheduleLookupProvider(DXTickDB timebase, ThreadFactory threadFactory, List<String> tradeVolumeStreams, String calculationTimeOfDay, String timezone) {
        this.timebase = timebase;
        this.tradeVolumeStreams = tradeVolumeStreams;
        this.initialTradingVolumeByExchange = recalculateTradingVolume();
        this.timerCalendar = getNextCalculationTime(calculationTimeOfDay, timezone);
        // Without a timebase no thread is created, so open starts nothing.
        if(timebase != null) {
            this.volumeCalcRunnerThread = threadFactory.newThread(this);
            this.volumeCalcRunnerThread.setName("TradeVolumeCalc");
            this.volumeCalcRunnerThread.setDaemon(true);
        }
    }

    @Override
    public void open() {
        assert isAlive();
        if(this.volumeCalcRunnerThread != null) {
            this.volumeCalcRunnerThread.start();
        }
    }

    private boolean isAlive() {
        return aliveLatch.getCount() > 0;
    }

    @Override
    public void close() {
        aliveLatch.countDown();
        assert !isAlive();
    }

    private static Calendar getNextCalculationTime(String calculationTimeOfDay, String timezone) {
        try {
            Calendar timerCalendar = Calendar.getInstance(TimeZone.getTimeZone(timezone));
            // The parsed value is treated as milliseconds since midnight. For example, 48,600,000
            // gives 48,600 seconds, which is hour 13, minute 30, second 0.
            long timestamp = OrderAttributesParser.parseDuration(calculationTimeOfDay);
            int millis = (int) timestamp % 1000;
            int timeOfDay = (int) (timestamp / 1000);
            int hour = timeOfDay / 3600;
            int minutes = (timeOfDay % 3600 / 60);
            int seconds = (timeOfDay % 60);
            timerCalendar.set(Calendar.HOUR_OF_DAY, hour);
            timerCalendar.set(Calendar.MINUTE, minutes);
            timerCalendar.set(Calendar.SECOND, seconds);
            timerCalendar.set(Calendar.MILLISECOND, millis);

            // If today's time has already passed, the first run moves to the same time tomorrow,
            // so it always falls within the next day.
            if(timerCalendar.getTimeInMillis() < System.currentTimeMillis()) {
                timerCalendar.add(Calendar.DATE, 1);
            }
            assert timerCalendar.getTimeInMillis() - System.currentTimeMillis() < TimeUnit.DAYS.toMillis (1);

            return timerCalendar;
        } catch(Exception e) {
            // Any failure while parsing the time or building the calendar surfaces from the
            // constructor as IllegalArgumentException.
            throw new IllegalArgumentException("Invalid format of recalculation time or timezone: " + e.getMessage(), e);
        }
    }

    @Override
    public void register(@Alphanumeric long exchangeId, FeeSchedule feeSchedule) {
        // An exchange missing from the snapshot, or a missing snapshot, starts at zero volume and
        // so at the first tier.
        double currentTradingVolume = initialTradingVolumeByExchange != null ? initialTradingVolumeByExchange.get(exchangeId, 0) : 0;
        this.feeScheduleByExchange.put(exchangeId, new VolumeTrackingFeeScheduleLookup(exchangeId, feeSchedule, currentTradingVolume));
    }

    @Override
    public FeeScheduleLookup getFeeSchedule(@Alphanumeric long exchangeId) {
        return this.feeScheduleByExchange.get(exchangeId, null);
    }


    /**
     * Returns null when there is no timebase, when none of the configured streams exist, or when
     * the provider is closed before a scan starts. A truncated stream restarts the whole scan with
     * a freshly computed window.
     */
    private LongToDoubleHashMap recalculateTradingVolume() {
        if(timebase != null) {
            DXTickStream[] streams = TimebaseUtil.getStreams(timebase, this.tradeVolumeStreams);
            if(streams.length > 0) {
                while (isAlive()) {
                    SelectionOptions selectionOptions = new SelectionOptions(false, false);
                    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    calendar.set(Calendar.MILLISECOND, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    // On any UTC day, the window covers the 30 whole UTC days before it. The
                    // window ends at that day's midnight, and the midnight boundary itself falls
                    // into the next window.
                    final long endTime = calendar.getTimeInMillis(); // midnight today(UTC) exclusive
                    calendar.add(Calendar.DATE, -TRADE_VOLUME_PERIOD_DAYS);
                    final long startTime = calendar.getTimeInMillis(); // midnight 30 days ago(UTC) inclusive

                    LOGGER.debug("Loading trading volume from %s (inclusive) to %s (exclusive)")
                            .withTimestamp(startTime)
                            .withTimestamp(endTime);
                    try (TickCursor tickCursor = timebase.select(startTime, selectionOptions, null, (CharSequence[])null, streams)) {
                        return recalculateTradingVolume(tickCursor, endTime);
                    } catch (StreamTruncatedException e) {
                        LOGGER.info("One of Trading Volume Stream got truncated - retrying");
                    }
                }
            }
        }
        return null;
    }

    /**
     * Adds up volumes per encoded symbol across all selected streams and days. Reading stops at
     * the first message at or after endTime, or on close; in that case the partial sums so far are
     * returned.
     */
    private LongToDoubleHashMap recalculateTradingVolume(final TickCursor tickCursor, @Timestamp final long endTime) {
        LongToDoubleHashMap result = new LongToDoubleHashMap();

        while (isAlive() && tickCursor.next()) {
            InstrumentMessage message = tickCursor.getMessage();
            if(message.getTimeStampMs() >= endTime)
                break;
            if(message instanceof DailyTradingVolumeMessage) {
                DailyTradingVolumeMessage volumeMessage = (DailyTradingVolumeMessage)message;
                long exchangeId = AlphanumericCodec.encode(volumeMessage.getSymbol());
                if(exchangeId != 0 && exchangeId != Long.MIN_VALUE) {
                    double total = result.get(exchangeId, 0.0) + volumeMessage.getVolume();
                    result.put(exchangeId, total);
                }
            }
        }

        return result;
    }

    @Override
    public void run() {
        int retryDelay = 0;
        while(isAlive()) {
            try {
                long nextWorkTime = timerCalendar.getTimeInMillis();
                // Normally the wait is the time left until the scheduled run. After a failure the
                // schedule is not advanced, so the time left is negative and the wait equals the
                // retry delay.
                long sleepDuration = Math.max(Duration.ofSeconds(retryDelay).toMillis(), nextWorkTime - System.currentTimeMillis());

                LOGGER.debug("Next re-computation of trading volume is scheduled at %s (%s sec from now)")
                        .withTimestamp(nextWorkTime)
                        .with(sleepDuration/1000);

                // await returns true only after close has counted the latch down, which ends the
                // loop. A timeout means the scheduled time has arrived.
                if(!aliveLatch.await(sleepDuration, TimeUnit.MILLISECONDS)) {
                    recalculateVolume();
                    timerCalendar.add(Calendar.DATE, 1);
                    retryDelay = 0;
                } else
                    break;
            } catch (InterruptedException e) {
                LOGGER.info("Stopping periodic trade volume recalculation thread");
                break;
            } catch (Exception e) {
                LOGGER.error("Error recomputing trading volume used for exchange fee schedules: %s").with(e);
                // exponential back-off
                retryDelay = 1 + 2 * retryDelay * 2;
            }
        }
    }

    /**
     * Registered exchanges that are absent from the new totals are updated with zero volume. A
     * null result, for example after close, leaves every lookup's rates unchanged.
     */
    private void recalculateVolume() {
        LongToDoubleHashMap currentTradingVolumeByExchange = recalculateTradingVolume();
        if(currentTradingVolumeByExchange != null) {
            for (LongEnumeration exchangeIds = this.feeScheduleByExchange.keys(); exchangeIds.hasMoreElements(); ) {
                long exchangeId = exchangeIds.nextLongElement();
                VolumeTrackingFeeScheduleLookup feeSchedule = this.feeScheduleByExchange.get(exchangeId, null);
                feeSchedule.updateTradingVolume(currentTradingVolumeByExchange.get(exchangeId, 0));
            }
        }
    }
}
