// Stand-in for the trading message library: risk table update response.
package lansaren.ember.message.risk;

import lansaren.ember.message.common.ApiMessage;

public interface RiskUpdateResponse extends ApiMessage {
    CharSequence getRequestId();
    boolean hasRequestId();
    CharSequence getProjection();
    boolean hasProjection();
    CharSequence getReason();
    boolean hasReason();
}
