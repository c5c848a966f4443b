// Stand-in for the order service's risk framework: the engine's risk checks, risk tables, halts and positions.
package lansaren.ember.service.oms.risk;

import lansaren.anvil.util.AsciiStringBuilder;
import lansaren.ember.message.risk.RiskCondition;
import lansaren.ember.message.risk.RiskLimit;
import lansaren.ember.message.risk.RiskTableCommand;
import lansaren.ember.message.trade.OrderCancelRequest;
import lansaren.ember.message.trade.OrderEvent;
import lansaren.ember.message.trade.OrderNewRequest;
import lansaren.ember.message.trade.OrderReplaceRequest;
import lansaren.ember.service.data.OrderState;
import lansaren.ember.service.oms.position.PositionManager;
import lansaren.ember.service.oms.position.Projection;
import lansaren.ember.service.oms.position.ProjectionPath;
import lansaren.ember.service.oms.risk.api.Position;
import lansaren.ember.service.oms.risk.api.RiskOrder;
import lansaren.util.collections.generated.ObjectList;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.annotation.Nullable;

public interface RiskManager extends PositionManager {

    void onInit();

    /** The projection with that text (e.g. "Account/Symbol", "" for ROOT), or null when the text is no projection. */
    Projection lookup(CharSequence projection);

    Iterable<Projection> getRiskProjections();

    /** Visits the rows of the projection's risk table: condition values in projection order, limit values in limit order. */
    void visit(Projection projection, BiConsumer<ObjectList<RiskCondition>, ObjectList<RiskLimit>> visitor);

    /** Applies all commands or none; throws InvalidLimitUpdateException when one is invalid. */
    void updateRiskLimits(Projection projection, ObjectList<? extends RiskTableCommand> commands);

    void haltTrading(ProjectionPath path, int origin, CharSequence reason);

    void resumeTrading(ProjectionPath path);

    /** True when a halt covers the path: a halt on the same keys with the same values, or on fewer of them (ROOT covers all). */
    boolean isTradingHalted(ProjectionPath path);

    /** Checks halts and limits; false when rejected, with the reason appended to rejectReason when given. */
    boolean onNewOrderRequest(RiskOrder order, OrderNewRequest request, @Nullable AsciiStringBuilder rejectReason);

    /** Cancels always pass risk. */
    void onCancelOrderRequest(RiskOrder order, OrderCancelRequest request, @Nullable AsciiStringBuilder rejectReason);

    /** Checks the added quantity of a replace; false when rejected, with the reason appended when given. */
    boolean onReplaceOrderRequest(RiskOrder order, OrderReplaceRequest request, @Nullable AsciiStringBuilder rejectReason);

    /** Applies an accepted event to working quantities and positions; positionListener hears each position a trade moved. */
    void onOrderEvent(RiskOrder order, OrderEvent event, OrderState previousState, @Nullable Consumer<Position> positionListener);
}
