// Stand-in for the trading message library: trade API event.
package lansaren.ember.message.trade;

public interface TradeApiEvent extends TradeApiMessage {
}
