// Stand-in for the trading message library: risk table snapshot request.
package lansaren.ember.message.risk;

import lansaren.ember.message.common.ApiMessage;

public interface RiskTableSnapshotRequest extends ApiMessage {
    CharSequence getRequestId();
    boolean hasRequestId();
    CharSequence getProjection();
    boolean hasProjection();
}
