/*
 * Defines what the backend offers its callers. It exposes the risk, position and service
 * observers, looks up orders by source and order id and hands matches to a consumer, and walks
 * active orders, recent orders and an order's hierarchy, with a Cookie passed to each visitor
 * call. It also carries out order commands and risk controls on behalf of a Principal, answers
 * session status queries and registers EventsListener instances. As a Disposable it can be
 * released.
 */
package lansaren.ember.backend;

import com.epam.deltix.dfp.Decimal;

import lansaren.anvil.util.Disposable;
import lansaren.ember.message.risk.RiskUpdateRequest;
import lansaren.ember.message.service.ServiceKillSwitchRequest;
import lansaren.ember.message.trade.MutableOrderNewRequest;
import lansaren.ember.message.trade.MutableOrderReplaceRequest;
import lansaren.ember.message.trade.SessionStatusEvent;
import lansaren.ember.service.oms.position.observer.PositionObserver;

import java.security.Principal;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

interface EmberBackend extends Disposable {

    RiskTableObserver getRiskObserver();
    PositionObserver getPositionObserver();
    ServiceObserver getServiceObserver();

    boolean find(
            @Nonnull CharSequence source,
            @Nonnull CharSequence orderId,
            @Nonnull Consumer<BackendOrder> consumer);
    void findAll(@Nonnull CharSequence orderId, @Nonnull Consumer<BackendOrder> consumer);
    <Cookie> boolean iterateActiveOrders(BiPredicate<BackendOrder, Cookie> visitor, Cookie cookie);
    <Cookie> boolean iterateRecentOrders(BiPredicate<BackendOrder, Cookie> visitor, Cookie cookie);
    boolean iterateOrderHierarchy(
            @Nonnull CharSequence sourceId,
            @Nonnull CharSequence orderId,
            @Nonnull Consumer<BackendOrder> consumer);

    /**
     * Every order command carries the requesting Principal, and cancel and discard name the order
     * by source id and order id.
     */
    void placeOrder(Principal user, MutableOrderNewRequest request);
    void cancelOrder(Principal user, @Nonnull CharSequence sourceId, @Nonnull CharSequence orderId);
    void cancelAllOrders(Principal user);
    void discardOrder(Principal user, @Nonnull CharSequence sourceId, @Nonnull CharSequence orderId);
    void modifyOrder(Principal user, MutableOrderReplaceRequest request);

    boolean isTradingHalted();
    String getTradingHaltReason();
    void updateRiskTable(RiskUpdateRequest request);
    void requestServiceKillSwitch(ServiceKillSwitchRequest request);
    void haltTrading(Principal user, String projectionPath);
    void resumeTrading(Principal user, String projectionPath);
    void adjustPosition(Principal user, String projectionPath, @Decimal long size, boolean isRelative);

    SessionStatusEvent getSessionStatus(CharSequence sessionName);
    void iterateSessionStatuses(Consumer<SessionStatusEvent> consumer);

    void addOrdersListener(EventsListener listener);
    void removeOrdersListener(EventsListener listener);
}
