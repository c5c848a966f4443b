// Stand-in for the order service framework: life-cycle state of an order kept by the order processor.
package lansaren.ember.service.data;

public enum OrderState {
    PENDING_NEW,
    NEW,
    PARTIALLY_FILLED,
    COMPLETELY_FILLED,
    CANCELED,
    REJECTED;

    public boolean isFinal() {
        return this == COMPLETELY_FILLED || this == CANCELED || this == REJECTED;
    }
}
