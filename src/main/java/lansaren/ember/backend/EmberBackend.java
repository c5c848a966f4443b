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

/**
 * Backend operations: order lookup and iteration, order actions on behalf of a trader, risk and
 * halt control, session status and order listeners.
 */
interface EmberBackend extends Disposable {

    RiskTableObserver getRiskObserver();
    PositionObserver getPositionObserver();
    ServiceObserver getServiceObserver();

    boolean find(
            @Nonnull CharSequence traderGroup,
            @Nonnull CharSequence id,
            @Nonnull Consumer<BackendOrder> consumer);
    void findAll(@Nonnull CharSequence sourceId, @Nonnull Consumer<BackendOrder> consumer);
    <Cookie> boolean iterateActiveOrders(BiPredicate<BackendOrder, Cookie> visitor, Cookie cookie);
    <Cookie> boolean iterateRecentOrders(BiPredicate<BackendOrder, Cookie> visitor, Cookie cookie);
    boolean iterateOrderHierarchy(
            @Nonnull CharSequence sourceId,
            @Nonnull CharSequence orderId,
            @Nonnull Consumer<BackendOrder> consumer);

    /**
     * Order actions take the acting trader's Principal. Cancel and discard name the order by
     * source id and order id.
     */
    void placeOrder(Principal traderName, MutableOrderNewRequest request);
    void cancelOrder(Principal traderName, @Nonnull CharSequence sourceId, @Nonnull CharSequence orderId);
    void cancelAllOrders(Principal traderName);
    void discardOrder(Principal traderName, @Nonnull CharSequence sourceId, @Nonnull CharSequence orderId);
    void modifyOrder(Principal traderName, MutableOrderReplaceRequest request);

    boolean isTradingHalted();
    String getTradingHaltReason();
    void updateRiskTable(RiskUpdateRequest request);
    void requestServiceKillSwitch(ServiceKillSwitchRequest request);
    void haltTrading(Principal traderName, String reason);
    void resumeTrading(Principal traderName, String reason);
    void adjustPosition(Principal traderName, String projectionPath, @Decimal long size, boolean isRelative);

    SessionStatusEvent getSessionStatus(CharSequence sessionName);
    void iterateSessionStatuses(Consumer<SessionStatusEvent> consumer);

    void addOrdersListener(EventsListener listener);
    void removeOrdersListener(EventsListener listener);
}
