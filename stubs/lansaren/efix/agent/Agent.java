// Stand-in for the efix FIX engine: the monitoring agent that reports the registered sessions.
package lansaren.efix.agent;

import lansaren.anvil.util.Disposable;

public interface Agent extends Disposable {
}
