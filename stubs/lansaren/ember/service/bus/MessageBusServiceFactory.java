// Stand-in for the order service's message bus: makes the server side of the bus (named by messageBus.factory).
package lansaren.ember.service.bus;

import lansaren.ember.service.ServiceFactory;

public interface MessageBusServiceFactory extends ServiceFactory<MessageBusService, MessageBusServiceContext> {

    @Override
    MessageBusService create(MessageBusServiceContext context);
}
