// Stand-in for the trading message library: service list request.
package lansaren.ember.message.service;

import lansaren.ember.message.common.ApiMessage;

public interface ServiceListRequest extends ApiMessage {
    long getCorrelationId();
    boolean hasCorrelationId();
}
