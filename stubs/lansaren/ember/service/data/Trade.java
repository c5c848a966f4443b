// Stand-in for the order service framework: one fill of an order.
package lansaren.ember.service.data;

public final class Trade {

    private String executionId;
    private long fillQuantity;
    private long fillPrice;

    Trade set(CharSequence executionId, long fillQuantity, long fillPrice) {
        this.executionId = (executionId == null) ? null : executionId.toString();
        this.fillQuantity = fillQuantity;
        this.fillPrice = fillPrice;
        return this;
    }

    public String getExecutionId() {
        return executionId;
    }

    public long getFillQuantity() {
        return fillQuantity;
    }

    public long getFillPrice() {
        return fillPrice;
    }
}
