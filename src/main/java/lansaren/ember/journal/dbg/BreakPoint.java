/*
 * Base type for the debugger's breakpoints. Static factories build each kind from command-line
 * text or a step count, subclasses decide in atBreakPoint whether a message at a given step stops
 * the debugger, and getCondition supplies the text toString prints.
 */
package lansaren.ember.journal.dbg;

import lansaren.ember.message.trade.TradeApiMessage;

import java.util.List;

public abstract class BreakPoint {
    /**
     * Zero until setIndex is called; it is shown in toString's "(index) Break at ..." form.
     */
    private int index;

    public static BreakPoint createTimeBreakPoint(String timestamp) {
        return new TimestampBreakPoint(timestamp);
    }

    public static BreakPoint createOrderBreakPoint(String orderId) {
        return new OrderBreakPoint(orderId);
    }

    public static BreakPoint createSourceBreakPoint(String sourceId) {
        return new SourceBreakPoint(sourceId);
    }

    public static BreakPoint createDestinationBreakPoint(String destinationId) {
        return new DestinationBreakPoint(destinationId);
    }

    public static BreakPoint createStepBreakPoint(long step) {
        return new StepBreakPoint(step);
    }

    public static BreakPoint createAndBreakPoint(List<BreakPoint> breakPoints) {
        return new AndBreakPoint(breakPoints);
    }

    int getIndex() {
        return index;
    }

    void setIndex(int index) {
        this.index = index;
    }

    public abstract boolean atBreakPoint(TradeApiMessage message, long step);

    abstract String getCondition();

    @Override
    public String toString() {
        return "(" + getIndex() + ") Break at " + getCondition();
    }
}
