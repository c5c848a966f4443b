// Stand-in for the order service framework: receiver of service requests.
package lansaren.ember.service;

import lansaren.ember.message.service.ServiceKillSwitchRequest;
import lansaren.ember.message.service.ServiceListRequest;

public interface ServiceRequestHandler {

    void onServiceKillSwitchRequest(ServiceKillSwitchRequest request);

    void onServiceListRequest(ServiceListRequest request);
}
