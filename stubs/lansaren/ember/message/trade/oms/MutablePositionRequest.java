// Stand-in for the trading message library: mutable position request.
package lansaren.ember.message.trade.oms;

import lansaren.ember.message.common.MutableApiMessage;

public class MutablePositionRequest extends MutableApiMessage implements PositionRequest {
    private CharSequence requestId;
    private CharSequence projection;

    public CharSequence getRequestId() { return requestId; }
    public void setRequestId(CharSequence value) { requestId = str(value); }
    public boolean hasRequestId() { return requestId != null; }
    public CharSequence getProjection() { return projection; }
    public void setProjection(CharSequence value) { projection = str(value); }
    public boolean hasProjection() { return projection != null; }
}
