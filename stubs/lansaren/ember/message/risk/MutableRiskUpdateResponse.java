// Stand-in for the trading message library: mutable risk table update response.
package lansaren.ember.message.risk;

import lansaren.ember.message.common.MutableApiMessage;

public class MutableRiskUpdateResponse extends MutableApiMessage implements RiskUpdateResponse {
    private CharSequence requestId;
    private CharSequence projection;
    private CharSequence reason;

    public CharSequence getRequestId() { return requestId; }
    public void setRequestId(CharSequence value) { requestId = str(value); }
    public boolean hasRequestId() { return requestId != null; }
    public CharSequence getProjection() { return projection; }
    public void setProjection(CharSequence value) { projection = str(value); }
    public boolean hasProjection() { return projection != null; }
    public CharSequence getReason() { return reason; }
    public void setReason(CharSequence value) { reason = str(value); }
    public boolean hasReason() { return reason != null; }
}
