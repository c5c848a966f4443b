// Stand-in for the order service framework: the state the order processor keeps for one order.
package lansaren.ember.service.data;

import com.epam.deltix.dfp.Decimal64Utils;
import lansaren.anvil.util.AsciiStringBuilder;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.ember.message.smd.InstrumentType;
import lansaren.ember.message.trade.*;

public class Order {

    private long sourceId;
    private long destinationId;
    private long parentSourceId;
    private String orderId;
    private String parentOrderId;
    private String symbol;
    private Side side;
    private long exchangeId;
    private long currency;
    private InstrumentType instrumentType;
    private OrderType orderType;
    private String trader;
    private String account;
    private String moduleKey;
    private String portfolioKey;
    private String clearingAccount;
    private String clearingBroker;
    private String party;
    protected final AsciiStringBuilder userData = new AsciiStringBuilder();
    private long submissionTime;
    private boolean dma;
    private ExtendedInstrumentInfo instrument;

    private OrderState state;
    private boolean cancelPending;
    private boolean replacePending;
    private long totalExecutedQuantity;
    private long avgExecutedPrice;
    private long totalCommission;
    private OrderEntryReq firstOrder;
    private OrderEntryReq workingOrder;
    private OrderEntryReq lastOrder;
    private final Trade lastTrade = new Trade();
    private boolean traded;

    static String text(CharSequence value) {
        return (value == null) ? null : value.toString();
    }

    /** Fills the order from its submit request; entry becomes the first, working and last request. */
    public void onSubmit(OrderNewRequest request, OrderEntryReq entry, long time) {
        sourceId = request.getSourceId();
        destinationId = request.getDestinationId();
        parentSourceId = request.hasParentSourceId() ? request.getParentSourceId() : Long.MIN_VALUE;
        orderId = text(request.getOrderId());
        parentOrderId = request.hasParentOrderId() ? text(request.getParentOrderId()) : null;
        symbol = text(request.getSymbol());
        side = request.getSide();
        exchangeId = request.hasExchangeId() ? request.getExchangeId() : Long.MIN_VALUE;
        currency = request.hasCurrency() ? request.getCurrency() : Long.MIN_VALUE;
        instrumentType = request.getInstrumentType();
        orderType = request.getOrderType();
        trader = request.hasTraderId() ? text(request.getTraderId()) : null;
        account = request.hasAccount() ? text(request.getAccount()) : null;
        moduleKey = text(request.getModuleKey());
        portfolioKey = text(request.getPortfolioKey());
        clearingAccount = text(request.getClearingAccount());
        clearingBroker = text(request.getClearingBroker());
        party = text(request.getParty());
        userData.clear();
        if (request.hasUserData())
            userData.append(request.getUserData());
        submissionTime = request.hasTimestamp() ? request.getTimestamp() : time;
        state = OrderState.PENDING_NEW;
        totalExecutedQuantity = Decimal64Utils.ZERO;
        avgExecutedPrice = Decimal64Utils.NULL;
        totalCommission = Decimal64Utils.ZERO;
        firstOrder = workingOrder = lastOrder = entry;
    }

    public void onCancelRequest() {
        cancelPending = true;
    }

    /** A replace request becomes the last request; it turns working when the replace is acknowledged. */
    public void onReplaceRequest(OrderEntryReq entry) {
        lastOrder.setNext(entry);
        lastOrder = entry;
        replacePending = true;
    }

    public void onAcknowledged(CharSequence externalOrderId) {
        if (state == OrderState.PENDING_NEW)
            state = OrderState.NEW;
        if (externalOrderId != null)
            workingOrder.setExternalId(externalOrderId);
    }

    public void onCancelRejected() {
        cancelPending = false;
    }

    public void onReplaced(CharSequence newOrderId) {
        for (OrderEntryReq entry = workingOrder.getNext(); entry != null; entry = entry.getNext()) {
            if (entry.getOrderId().contentEquals(newOrderId)) {
                workingOrder = entry;
                break;
            }
        }
        orderId = workingOrder.getOrderId();
        replacePending = (workingOrder != lastOrder);
        if (state == OrderState.PENDING_NEW)
            state = OrderState.NEW;
        if (!Decimal64Utils.isLess(totalExecutedQuantity, workingOrder.getQuantity()) && !Decimal64Utils.isZero(totalExecutedQuantity))
            state = OrderState.COMPLETELY_FILLED;
    }

    public void onReplaceRejected() {
        replacePending = false;
        lastOrder = workingOrder;
        workingOrder.setNext(null);
    }

    public void onTrade(CharSequence executionId, long quantity, long price, long commission) {
        final long total = Decimal64Utils.add(totalExecutedQuantity, quantity);
        avgExecutedPrice = Decimal64Utils.isNull(avgExecutedPrice) ? price :
            Decimal64Utils.divide(Decimal64Utils.add(Decimal64Utils.multiply(avgExecutedPrice, totalExecutedQuantity),
                Decimal64Utils.multiply(price, quantity)), total);
        totalExecutedQuantity = total;
        if (!Decimal64Utils.isNull(commission))
            totalCommission = Decimal64Utils.add(totalCommission, commission);
        lastTrade.set(executionId, quantity, price);
        traded = true;
        state = !Decimal64Utils.isLess(total, workingOrder.getQuantity()) ? OrderState.COMPLETELY_FILLED : OrderState.PARTIALLY_FILLED;
    }

    /** Takes the executed totals of a corrected or cancelled trade as the counterparty reports them. */
    public void onTradeAdjusted(long cumulativeQuantity, long averagePrice) {
        totalExecutedQuantity = cumulativeQuantity;
        avgExecutedPrice = averagePrice;
        state = Decimal64Utils.isZero(cumulativeQuantity) ? OrderState.NEW :
            !Decimal64Utils.isLess(cumulativeQuantity, workingOrder.getQuantity()) ? OrderState.COMPLETELY_FILLED : OrderState.PARTIALLY_FILLED;
    }

    public void onFinal(OrderState finalState) {
        state = finalState;
        cancelPending = false;
        replacePending = false;
    }

    public void clear() {
        sourceId = destinationId = parentSourceId = exchangeId = currency = Long.MIN_VALUE;
        orderId = parentOrderId = symbol = trader = account = moduleKey = portfolioKey = clearingAccount = clearingBroker = party = null;
        side = null;
        instrumentType = null;
        orderType = null;
        userData.clear();
        instrument = null;
        dma = false;
        state = null;
        cancelPending = replacePending = traded = false;
        firstOrder = workingOrder = lastOrder = null;
    }

    /** Called when the order leaves the orders cache. */
    public void onEvict() {
    }

    protected Trade getLastTrade() {
        return traded ? lastTrade : null;
    }

    public long getSourceId() {
        return sourceId;
    }

    public long getDestinationId() {
        return destinationId;
    }

    public void setDestination(long destinationId) {
        this.destinationId = destinationId;
    }

    public String getOrderId() {
        return orderId;
    }

    public long getParentSourceId() {
        return parentSourceId;
    }

    public String getParentOrderId() {
        return parentOrderId;
    }

    public String getSymbol() {
        return symbol;
    }

    public Side getSide() {
        return side;
    }

    public long getExchangeId() {
        return exchangeId;
    }

    public long getCurrency() {
        return currency;
    }

    public void setCurrency(long currency) {
        this.currency = currency;
    }

    public InstrumentType getInstrumentType() {
        return instrumentType;
    }

    public OrderType getOrderType() {
        return orderType;
    }

    public String getTrader() {
        return trader;
    }

    public String getAccount() {
        return account;
    }

    public String getModuleKey() {
        return moduleKey;
    }

    public String getPortfolioKey() {
        return portfolioKey;
    }

    public String getClearingAccount() {
        return clearingAccount;
    }

    public String getClearingBroker() {
        return clearingBroker;
    }

    public String getParty() {
        return party;
    }

    public CharSequence getUserData() {
        return userData;
    }

    public long getSubmissionTime() {
        return submissionTime;
    }

    public void setDMA(boolean dma) {
        this.dma = dma;
    }

    public ExtendedInstrumentInfo getInstrument() {
        return instrument;
    }

    public void setInstrument(ExtendedInstrumentInfo instrument) {
        this.instrument = instrument;
    }

    public OrderState getState() {
        return state;
    }

    public boolean isFinal() {
        return state != null && state.isFinal();
    }

    public boolean isActive() {
        return state != null && !state.isFinal();
    }

    public boolean isCancelPending() {
        return cancelPending;
    }

    public boolean isReplacePending() {
        return replacePending;
    }

    public OrderEntryReq getFirstOrder() {
        return firstOrder;
    }

    public OrderEntryReq getWorkingOrder() {
        return workingOrder;
    }

    public OrderEntryReq getLastOrder() {
        return lastOrder;
    }

    public long getWorkingQuantity() {
        return workingOrder.getQuantity();
    }

    /** The larger of the working quantity and the quantity of a pending replace. */
    public long getMaxOrderQuantity() {
        final long working = workingOrder.getQuantity();
        return Decimal64Utils.isLess(working, lastOrder.getQuantity()) ? lastOrder.getQuantity() : working;
    }

    public long getTotalExecutedQuantity() {
        return totalExecutedQuantity;
    }

    public long getRemainingQuantity() {
        return isFinal() ? Decimal64Utils.ZERO : Decimal64Utils.subtract(getWorkingQuantity(), totalExecutedQuantity);
    }

    public long getMaxRemainingQuantity() {
        return isFinal() ? Decimal64Utils.ZERO : Decimal64Utils.subtract(getMaxOrderQuantity(), totalExecutedQuantity);
    }

    public long getAvgExecutedPrice() {
        return avgExecutedPrice;
    }

    public long getTotalCommission() {
        return totalCommission;
    }

    @Override
    public String toString() {
        return "Order{source=" + AlphanumericCodec.decode(sourceId) + ", orderId=" + orderId + ", symbol=" + symbol + ", side=" + side +
            ", state=" + state + ", executed=" + Decimal64Utils.toString(totalExecutedQuantity) + "}";
    }
}
