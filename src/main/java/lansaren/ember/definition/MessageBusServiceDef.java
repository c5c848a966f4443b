/*
 * Binds ServiceDef to MessageBusService and its context, adding no fields.
 */
package lansaren.ember.definition;

import lansaren.ember.service.bus.MessageBusService;
import lansaren.ember.service.bus.MessageBusServiceContext;

public class MessageBusServiceDef extends ServiceDef<MessageBusService, MessageBusServiceContext> {

}
