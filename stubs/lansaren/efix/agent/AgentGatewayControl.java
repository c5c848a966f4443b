// Stand-in for the efix FIX engine: registers the sessions of FIX gateways with the agent.
package lansaren.efix.agent;

import lansaren.efix.endpoint.session.Session;

public interface AgentGatewayControl {

    void addGatewaySession(String gatewayName, Session session);
}
