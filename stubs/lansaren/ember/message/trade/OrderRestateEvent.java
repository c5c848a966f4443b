// Stand-in for the trading message library: order event.
package lansaren.ember.message.trade;

public interface OrderRestateEvent extends OrderEvent {
}
