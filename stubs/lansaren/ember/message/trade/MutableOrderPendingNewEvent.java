// Stand-in for the trading message library: mutable order event.
package lansaren.ember.message.trade;

public class MutableOrderPendingNewEvent extends MutableOrderEvent implements OrderPendingNewEvent {
}
