// Stand-in for the server's pricing service: prices of one instrument.
package lansaren.ember.service.price.api;

public interface PriceInfo {
    /** Ask for a buy and bid for a sell, else the last trade price; NaN when there is none. */
    long getBestAvailableMarketPrice(boolean isBuy);
}
