/*
 * Combines several breakpoints into one that fires only when every member fires for the same
 * message and step. Members are checked in list order, stopping at the first that does not fire.
 */
package lansaren.ember.journal.dbg;

import lansaren.ember.message.trade.TradeApiMessage;

import java.util.List;

class AndBreakPoint extends BreakPoint {

    private BreakPoint[] breakPoints;

    public AndBreakPoint(List<BreakPoint> breakPoints) {
        this.breakPoints = breakPoints.toArray(new BreakPoint[0]);
    }

    @Override
    public boolean atBreakPoint(TradeApiMessage message, long step) {
        for (BreakPoint bp : breakPoints) {
            if (!bp.atBreakPoint(message, step)) {
                return false;
            }
        }

        return true;
    }

    @Override
    String getCondition() {
        StringBuilder sb = new StringBuilder();
        for (BreakPoint bp : breakPoints) {
            if (sb.length() > 0) {
                sb.append(" and ");
            }

            sb.append(bp.getCondition());
        }

        // An empty member list yields the text NONE, and atBreakPoint then returns true for every
        // message.
        if (sb.length() == 0) {
            sb.append("NONE");
        }

        return sb.toString();
    }
}
