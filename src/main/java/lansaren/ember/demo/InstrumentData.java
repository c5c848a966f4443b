/*
 * Keeps a full order book for one symbol and, alongside it, a five-minute window of regular trade
 * sizes and the timestamp of the last package message. update first lets the book apply the
 * message. For package messages it then records the timestamp, prints trades larger than 10 and
 * feeds regular trades into the window. The volume, activity and best-price queries read only that
 * state, so they reflect only messages already passed to update.
 */
package lansaren.ember.demo;

import com.epam.deltix.dfp.Decimal;
import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.anvil.util.annotation.Timestamp;
import lansaren.quoteflow.orderbook.FullOrderBook;
import lansaren.quoteflow.orderbook.OrderBookWaitingSnapshotMode;
import lansaren.quoteflow.orderbook.interfaces.OrderBookQuote;
import lansaren.timebase.api.messages.DataModelType;
import lansaren.timebase.api.messages.MarketMessageInfo;
import lansaren.timebase.api.messages.TradeType;
import lansaren.timebase.api.messages.universal.BaseEntryInfo;
import lansaren.timebase.api.messages.universal.PackageHeader;
import lansaren.timebase.api.messages.universal.TradeEntry;
import lansaren.util.collections.generated.ObjectArrayList;

import java.util.concurrent.TimeUnit;

import rtmath.finanalysis.indicators.utilities.StatWindow;

class InstrumentData extends FullOrderBook {
    /**
     * Five minutes in milliseconds, passed to the StatWindow constructor.
     */
    private static final long TRADE_STAT_PERIOD = TimeUnit.MINUTES.toMillis(5);

    @Timestamp
    private long lastUpdate = Long.MIN_VALUE;

    private final StatWindow statWindow = new StatWindow(TRADE_STAT_PERIOD);

    InstrumentData(CharSequence symbol, OrderBookWaitingSnapshotMode mode, DataModelType dataModelType) {
        super(symbol.toString(), mode, dataModelType);
    }

    @Override
    public String getSymbol() {
        return (String) super.getSymbol();
    }

    @Override
    public void update(MarketMessageInfo message) {
        // The book is updated before the trade stats, whatever the message type.
        super.update(message);

        if (message instanceof PackageHeader) {
            this.lastUpdate = message.getTimeStampMs();

            ObjectArrayList<BaseEntryInfo> entries = ((PackageHeader) message).getEntries();
            for (int i = 0; i < entries.size(); i++) {
                BaseEntryInfo packageEntry = entries.get(i);
                if (packageEntry instanceof TradeEntry) {
                    TradeEntry trade = (TradeEntry) packageEntry;

                    // report unusually large trades
                    if (Decimal64Utils.toDouble(trade.getSize()) > 10) {
                        System.out.println("Trade " + message.getSymbol() + " size = " +
                                Decimal64Utils.toString(trade.getSize()));
                    }

                    // A trade with no type counts as regular; any other type is left out of the
                    // window.
                    if (trade.getTradeType() == null || trade.getTradeType() == TradeType.REGULAR_TRADE)
                        this.statWindow.put(Decimal64Utils.toDouble(trade.getSize()), message.getTimeStampMs());
                }
            }
        }
    }

    @Decimal
    long getAccumulatedTradingVolume(double volumeRatio){
        // Scales the window sum by volumeRatio and converts the result to a Decimal64 long.
        // Example: a sum of 40 with a ratio of 0.25 gives 10.
        return Decimal64Utils.fromDouble(volumeRatio * statWindow.sum());
    }

    boolean hasTradingVolume() {
        // Data older than IDLE_MARKET_DATA_TIMEOUT_MS counts as no volume, even if the window
        // still holds trades.
        if (lastUpdate < System.currentTimeMillis() - TradeAlgoClient.IDLE_MARKET_DATA_TIMEOUT_MS)
            return false;

        return statWindow.count() > 0;
    }

    @Decimal
    long getBestAvailableMarketPrice(boolean isBuyOrder) {
        // A buy order looks at the best bid and a sell order at the best ask; a null quote yields
        // Decimal64Utils.NULL.
        final OrderBookQuote bestQuote = isBuyOrder ? getBestBidQuote() : getBestAskQuote();
        return bestQuote != null ? bestQuote.getPrice() : Decimal64Utils.NULL;
    }
}
