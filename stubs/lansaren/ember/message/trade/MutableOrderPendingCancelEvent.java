// Stand-in for the trading message library: mutable order event.
package lansaren.ember.message.trade;

public class MutableOrderPendingCancelEvent extends MutableOrderEvent implements OrderPendingCancelEvent {
}
