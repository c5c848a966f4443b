// Stand-in for the order service's message bus: settings of the TCP bus (messageBus.settings.host and port).
package lansaren.ember.service.bus.ebit;

import lansaren.anvil.util.annotation.Required;
import lansaren.ember.service.bus.MessageBusService;
import lansaren.ember.service.bus.MessageBusServiceContext;
import lansaren.ember.service.bus.MessageBusServiceFactory;

public class EbitMessageBusServiceFactory implements MessageBusServiceFactory {

    @Required
    private String host;

    @Required
    private int port;

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    @Override
    public MessageBusService create(MessageBusServiceContext context) {
        return new EbitMessageBusService(host, port, context.getServiceProxy(), context.getThreadFactory().apply("message-bus-acceptor"));
    }
}
