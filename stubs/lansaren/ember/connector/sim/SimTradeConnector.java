// Stand-in for the simulated venue connector: acknowledges each order and fills it in full at once.
package lansaren.ember.connector.sim;

import com.epam.deltix.dfp.Decimal64Utils;
import lansaren.anvil.message.NodeStatusEvent;
import lansaren.anvil.util.clock.EpochClock;
import lansaren.anvil.util.clock.SystemEpochClock;
import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.ember.message.smd.*;
import lansaren.ember.message.trade.*;
import lansaren.ember.service.OrderEventHandler;
import lansaren.ember.service.connector.TradeConnector;
import lansaren.ember.service.price.api.PriceInfo;
import lansaren.ember.service.price.api.PricingService;

/**
 * A limit order fills at its limit price, a stop order at its stop price, a market order at the pricing service's
 * best available price; a market order without a price is rejected. Orders never stay open, so cancels and
 * replaces are rejected. With a commission per unit, each fill carries quantity times it in the commission currency.
 */
public class SimTradeConnector implements TradeConnector {

    private final String name;
    private final long id;
    private final PricingService pricingService;
    private OrderEventHandler handler;
    private EpochClock clock = SystemEpochClock.INSTANCE;
    private long executions;
    private long commission = Decimal64Utils.NULL;
    private long commissionCurrency = Long.MIN_VALUE;

    public SimTradeConnector() {
        this("SIM", null, null);
    }

    public SimTradeConnector(String name, OrderEventHandler handler, PricingService pricingService) {
        this.name = name;
        this.id = AlphanumericCodec.encode(name);
        this.handler = handler;
        this.pricingService = pricingService;
    }

    public void setClock(EpochClock clock) {
        this.clock = clock;
    }

    public void setCommission(long commissionPerUnit, long commissionCurrency) {
        this.commission = commissionPerUnit;
        this.commissionCurrency = commissionCurrency;
    }

    public void setOrderEventHandler(OrderEventHandler handler) {
        this.handler = handler;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void open() {
    }

    @Override
    public void close() {
    }

    @Override
    public void onNewOrderRequest(OrderNewRequest request) {
        final long price = priceOf(request);
        if (Decimal64Utils.isNull(price) || Decimal64Utils.isNaN(price)) {
            final MutableOrderRejectEvent reject = event(new MutableOrderRejectEvent(), request, request.getOrderId());
            reject.setOrderStatus(OrderStatus.REJECTED);
            reject.setReason("No price to fill " + request.getOrderType() + " order");
            handler.onOrderRejectEvent(reject);
            return;
        }

        final MutableOrderNewEvent ack = event(new MutableOrderNewEvent(), request, request.getOrderId());
        ack.setOrderStatus(OrderStatus.NEW);
        ack.setExternalOrderId(name + '-' + (++executions));
        handler.onOrderNewEvent(ack);

        final MutableOrderTradeReportEvent fill = event(new MutableOrderTradeReportEvent(), request, request.getOrderId());
        fill.setExternalOrderId(ack.getExternalOrderId());
        fill.setEventId(name + '-' + (++executions));
        fill.setOrderStatus(OrderStatus.COMPLETELY_FILLED);
        fill.setTradeQuantity(request.getQuantity());
        fill.setTradePrice(price);
        fill.setCumulativeQuantity(request.getQuantity());
        fill.setAveragePrice(price);
        if (!Decimal64Utils.isNull(commission)) {
            fill.setCommission(Decimal64Utils.multiply(commission, request.getQuantity()));
            fill.setCommissionCurrency(commissionCurrency);
        }
        handler.onOrderTradeReportEvent(fill);
    }

    private long priceOf(OrderNewRequest request) {
        final OrderType type = request.getOrderType();
        if (type == OrderType.LIMIT || type == OrderType.STOP_LIMIT)
            return request.hasLimitPrice() ? request.getLimitPrice() : Decimal64Utils.NULL;
        if (type == OrderType.STOP)
            return request.hasStopPrice() ? request.getStopPrice() : Decimal64Utils.NULL;
        final PriceInfo prices = (pricingService == null) ? null : pricingService.getInstrumentPrices(request.getSymbol());
        return (prices == null) ? Decimal64Utils.NULL : prices.getBestAvailableMarketPrice(request.getSide() == Side.BUY);
    }

    @Override
    public void onCancelOrderRequest(OrderCancelRequest request) {
        final MutableOrderCancelRejectEvent reject = event(new MutableOrderCancelRejectEvent(), request, request.getOrderId());
        reject.setReason("Order is not open");
        handler.onOrderCancelRejectEvent(reject);
    }

    @Override
    public void onReplaceOrderRequest(OrderReplaceRequest request) {
        final MutableOrderReplaceRejectEvent reject = event(new MutableOrderReplaceRejectEvent(), request, request.getOrderId());
        reject.setCorrelationOrderId(request.getOriginalOrderId());
        reject.setReason("Order is not open");
        handler.onOrderReplaceRejectEvent(reject);
    }

    @Override
    public void onOrderStatusRequest(OrderStatusRequest request) {
    }

    private <E extends MutableOrderEvent> E event(E event, TradeApiRequest request, CharSequence orderId) {
        event.setSourceId(id);
        event.setDestinationId(request.getSourceId());
        event.setOrderId(orderId);
        event.setTimestamp(clock.time());
        if (request instanceof OrderEntryRequest) {
            final OrderEntryRequest entry = (OrderEntryRequest) request;
            event.setSymbol(entry.getSymbol());
            event.setSide(entry.getSide());
            if (entry.hasInstrumentType())
                event.setInstrumentType(entry.getInstrumentType());
            if (entry.hasExchangeId())
                event.setExchangeId(entry.getExchangeId());
        }
        return event;
    }

    @Override
    public void onNodeStatusEvent(NodeStatusEvent event) {
    }

    @Override
    public void onBondUpdate(BondUpdate update) {
    }

    @Override
    public void onCfdUpdate(CfdUpdate update) {
    }

    @Override
    public void onCurrencyUpdate(CurrencyUpdate update) {
    }

    @Override
    public void onCustomInstrumentUpdate(CustomInstrumentUpdate update) {
    }

    @Override
    public void onEquityUpdate(EquityUpdate update) {
    }

    @Override
    public void onEtfUpdate(EtfUpdate update) {
    }

    @Override
    public void onFutureUpdate(FutureUpdate update) {
    }

    @Override
    public void onIndexUpdate(IndexUpdate update) {
    }

    @Override
    public void onOptionUpdate(OptionUpdate update) {
    }

    @Override
    public void onSyntheticUpdate(SyntheticUpdate update) {
    }
}
