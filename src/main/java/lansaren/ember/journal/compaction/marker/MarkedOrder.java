/*
 * An order that also holds a link to its processor and to the shared sequence set it belongs to,
 * so its eviction hook can give up its reference to that set.
 */
package lansaren.ember.journal.compaction.marker;

import lansaren.ember.service.oms.risk.api.RiskOrder;

final class MarkedOrder extends RiskOrder {

    private MarkingOrderProcessor processor;
    private MarkedSet set;

    public MarkingOrderProcessor getProcessor() {
        return processor;
    }

    public void setProcessor(MarkingOrderProcessor processor) {
        this.processor = processor;
    }

    public void setSet(MarkedSet set) {
        this.set = set;
    }

    public MarkedSet getSet() {
        return set;
    }

    /**
     * Relies on setProcessor and setSet having been called, as addSet does on the new-order
     * request.
     */
    @Override
    public void onEvict() {
        processor.removeSet(this);
    }

}
