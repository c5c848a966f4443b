/*
 * Breakpoint that fires once the step number reaches the stored value; the >= test keeps it true
 * for every later step as well.
 */
package lansaren.ember.journal.dbg;

import lansaren.ember.message.trade.TradeApiMessage;

class StepBreakPoint extends BreakPoint{
    private long    step;

    public StepBreakPoint(long step){
        this.step = step;
    }

    @Override
    public boolean atBreakPoint(TradeApiMessage message, long step){
        return this.step <= step;
    }

    @Override
    String getCondition(){
        return "step>=" + step;
    }
}
