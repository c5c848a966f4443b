// Stand-in for the trading message library: mutable service list request.
package lansaren.ember.message.service;

import lansaren.ember.message.common.MutableApiMessage;

public class MutableServiceListRequest extends MutableApiMessage implements ServiceListRequest {
    private long correlationId = Long.MIN_VALUE;

    public long getCorrelationId() { return correlationId; }
    public void setCorrelationId(long value) { correlationId = value; }
    public boolean hasCorrelationId() { return correlationId != Long.MIN_VALUE; }
}
