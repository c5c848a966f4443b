// Stand-in for the anvil service framework: a component with an open/close life cycle.
package lansaren.anvil.service;

import lansaren.anvil.util.Disposable;

public interface Service extends Disposable {
}
