// Stand-in for the trading message library: order event.
package lansaren.ember.message.trade;

public interface OrderReplaceEvent extends OrderEvent {
}
