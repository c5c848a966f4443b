// Stand-in for the order service's drop copy framework: a plug-in (dropCopy.<name>) that receives the journal's order events.
package lansaren.ember.service.dropcopy;

import lansaren.anvil.service.Service;
import lansaren.ember.service.OrderEventHandler;

public interface DropCopy extends Service, OrderEventHandler {
}
