// Stand-in for the order service framework: the engine's inbound API as a service that any thread may call.
package lansaren.ember.service;

import lansaren.anvil.service.Service;

public interface EmberService extends Ember, Service {
}
