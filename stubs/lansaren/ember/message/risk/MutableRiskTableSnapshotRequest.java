// Stand-in for the trading message library: mutable risk table snapshot request.
package lansaren.ember.message.risk;

import lansaren.ember.message.common.MutableApiMessage;

public class MutableRiskTableSnapshotRequest extends MutableApiMessage implements RiskTableSnapshotRequest {
    private CharSequence requestId;
    private CharSequence projection;

    public CharSequence getRequestId() { return requestId; }
    public void setRequestId(CharSequence value) { requestId = str(value); }
    public boolean hasRequestId() { return requestId != null; }
    public CharSequence getProjection() { return projection; }
    public void setProjection(CharSequence value) { projection = str(value); }
    public boolean hasProjection() { return projection != null; }
}
