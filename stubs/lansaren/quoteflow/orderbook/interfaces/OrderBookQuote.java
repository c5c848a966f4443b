// Stand-in for the order book library: one price level of a book side.
package lansaren.quoteflow.orderbook.interfaces;

public interface OrderBookQuote {
    long getPrice();
}
