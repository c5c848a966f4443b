// Stand-in for the efix FIX engine: registers the sessions of FIX connectors with the agent.
package lansaren.efix.agent;

import lansaren.efix.endpoint.session.Session;

public interface AgentEndpointControl {

    void addEndpoint(Session session);
}
