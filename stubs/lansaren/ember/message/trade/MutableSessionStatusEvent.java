// Stand-in for the trading message library: mutable session status event.
package lansaren.ember.message.trade;

import lansaren.ember.message.common.MutableApiMessage;

public class MutableSessionStatusEvent extends MutableApiMessage implements SessionStatusEvent {
    private SessionStatus status;
    private CharSequence description;

    public MutableSessionStatusEvent() {
    }

    public MutableSessionStatusEvent(SessionStatusEvent source) {
        copyFrom(source);
    }

    public SessionStatus getStatus() { return status; }
    public void setStatus(SessionStatus value) { status = value; }
    public boolean hasStatus() { return status != null; }
    public CharSequence getDescription() { return description; }
    public void setDescription(CharSequence value) { description = str(value); }
    public boolean hasDescription() { return description != null; }
}
