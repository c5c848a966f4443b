// Stand-in for the order service's message bus: the server side; every message the engine gives it goes to the bus clients.
package lansaren.ember.service.bus;

import lansaren.anvil.service.Service;
import lansaren.ember.bus.client.api.MessageSender;

public interface MessageBusService extends Service, MessageSender {
}
