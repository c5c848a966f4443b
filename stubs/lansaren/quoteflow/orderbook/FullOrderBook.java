// Stand-in for the order book library: the best bid and ask of one symbol, from package L1 entries.
package lansaren.quoteflow.orderbook;

import lansaren.quoteflow.orderbook.interfaces.OrderBookQuote;
import lansaren.timebase.api.messages.DataModelType;
import lansaren.timebase.api.messages.MarketMessageInfo;
import lansaren.timebase.api.messages.universal.BaseEntryInfo;
import lansaren.timebase.api.messages.universal.L1Entry;
import lansaren.timebase.api.messages.universal.PackageHeader;
import lansaren.timebase.api.messages.universal.PackageType;
import lansaren.timebase.api.messages.universal.QuoteSide;
import lansaren.util.collections.generated.ObjectArrayList;

/**
 * A snapshot package replaces both sides; an incremental one replaces the sides it quotes. The
 * stand-in keeps the top level only, whatever the data model.
 */
public class FullOrderBook {
    private final CharSequence symbol;
    private boolean waiting;
    private Quote bid;
    private Quote ask;

    public FullOrderBook(String symbol, OrderBookWaitingSnapshotMode mode, DataModelType dataModelType) {
        this.symbol = symbol;
        this.waiting = mode == OrderBookWaitingSnapshotMode.WAITING_FOR_SNAPSHOT;
    }

    public CharSequence getSymbol() {
        return symbol;
    }

    public void update(MarketMessageInfo message) {
        if (!(message instanceof PackageHeader)) {
            return;
        }
        PackageHeader header = (PackageHeader) message;
        boolean snapshot = header.getPackageType() != PackageType.INCREMENTAL_UPDATE;
        if (waiting && !snapshot) {
            return;
        }
        waiting = false;
        if (snapshot) {
            bid = ask = null;
        }
        ObjectArrayList<BaseEntryInfo> entries = header.getEntries();
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i) instanceof L1Entry) {
                L1Entry entry = (L1Entry) entries.get(i);
                Quote quote = new Quote(entry.getPrice());
                if (entry.getSide() == QuoteSide.BID) {
                    bid = quote;
                } else {
                    ask = quote;
                }
            }
        }
    }

    public OrderBookQuote getBestBidQuote() {
        return bid;
    }

    public OrderBookQuote getBestAskQuote() {
        return ask;
    }

    private static final class Quote implements OrderBookQuote {
        private final long price;

        Quote(long price) {
            this.price = price;
        }

        @Override
        public long getPrice() {
            return price;
        }
    }
}
