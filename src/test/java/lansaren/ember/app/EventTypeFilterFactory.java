package lansaren.ember.app;

import lansaren.anvil.util.Factory;
import lansaren.ember.message.trade.OrderEvent;

import java.util.List;
import java.util.function.Predicate;

/** Drop copy filter (tests and README): passes the events whose type, e.g. OrderTradeReportEvent, is in settings.types. */
public class EventTypeFilterFactory implements Factory<Predicate<OrderEvent>> {

    private List<String> types;

    public void setTypes(List<String> types) {
        this.types = types;
    }

    @Override
    public Predicate<OrderEvent> create() {
        return event -> types.contains(event.getClass().getSimpleName().replaceFirst("^Mutable", ""));
    }
}
