// Stand-in for the order service framework: config-built factory of a service from its context.
package lansaren.ember.service;

import lansaren.anvil.service.Service;

public interface ServiceFactory<S extends Service, C> {

    S create(C context);
}
