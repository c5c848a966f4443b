// Stand-in for the warehouse framework: the record of one closed order.
package lansaren.ember.warehouse.api.message;

public interface OrderData {

    /** The journal sequence of the order's final event. */
    long getCloseSequence();
}
