/*
 * Forwards kill-switch requests to at most one settable listener.
 */
package lansaren.ember.backend;

import lansaren.ember.message.service.ServiceKillSwitchRequest;

import java.util.function.Consumer;

public class ServiceObserver {
    private Consumer<ServiceKillSwitchRequest> listener;

    public void setListener(Consumer<ServiceKillSwitchRequest> listener) {
        this.listener = listener;
    }

    public void onServiceKillSwitchRequest(ServiceKillSwitchRequest request) {
        // The field is read once, so the null check and the call use the same listener.
        Consumer<ServiceKillSwitchRequest> listener = this.listener;
        if (listener != null) {
            listener.accept(request);
        }
    }
}
