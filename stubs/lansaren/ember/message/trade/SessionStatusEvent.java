// Stand-in for the trading message library: session status event.
package lansaren.ember.message.trade;

import lansaren.ember.message.common.ApiMessage;

public interface SessionStatusEvent extends ApiMessage {
    SessionStatus getStatus();
    boolean hasStatus();
    CharSequence getDescription();
    boolean hasDescription();
}
