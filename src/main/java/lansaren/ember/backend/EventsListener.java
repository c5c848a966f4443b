/*
 * Receives backend notifications: order state changes with the message behind them, system-wide
 * trading halts and resumes, kill-switch events and session status changes.
 */
package lansaren.ember.backend;

import lansaren.ember.message.risk.KillSwitchEvent;
import lansaren.ember.message.trade.SessionStatusEvent;
import lansaren.ember.message.trade.TradeApiMessage;
import lansaren.ember.service.data.Order;

public interface EventsListener {
    void onOrderStateChanged(Order order, TradeApiMessage lastRequest);
    void onSystemTradingHalted(String oms);
    void onSystemTradingResumed();
    void onKillSwitchEvent(KillSwitchEvent event);
    void onSessionStatusChanged(SessionStatusEvent statusEvent);
}
