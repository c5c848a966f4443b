// Stand-in for the trading calendar library: when exchanges trade.
package lansaren.calendar.providers;

public interface TradingCalendarProvider {
    /** True when the exchange trades at the time, or when no session of it is known. */
    boolean isOpen(CharSequence exchange, long time);
}
