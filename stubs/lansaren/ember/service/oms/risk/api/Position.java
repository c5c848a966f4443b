// Stand-in for the order service's risk framework: one position (size, average cost, realized P&L) kept from trade reports.
package lansaren.ember.service.oms.risk.api;

import com.epam.deltix.dfp.Decimal64Utils;

import lansaren.ember.service.oms.position.ProjectionPath;

public class Position {

    private static final long ZERO = Decimal64Utils.ZERO;

    private final ProjectionPath path;
    private long size = ZERO;
    private long avgCost = ZERO;
    private long realizedPnL = ZERO;
    private long openBuy = ZERO;
    private long openSell = ZERO;

    public Position(ProjectionPath path) {
        this.path = path;
    }

    public ProjectionPath getProjectionPath() {
        return path;
    }

    public long getActualPositionSize() {
        return size;
    }

    public long getAvgCost() {
        return avgCost;
    }

    public long getRealizedPnL() {
        return realizedPnL;
    }

    /** Quantity of working orders on the buy (or sell) side. */
    public long getOpenQuantity(boolean buy) {
        return buy ? openBuy : openSell;
    }

    public void addOpenQuantity(boolean buy, long quantity) {
        if (buy)
            openBuy = Decimal64Utils.add(openBuy, quantity);
        else
            openSell = Decimal64Utils.add(openSell, quantity);
    }

    /** Applies a fill: average cost grows on the same side; closing quantity realizes (price - avgCost) x closed size. */
    public void onTrade(boolean buy, long quantity, long price) {
        final long signed = buy ? quantity : Decimal64Utils.negate(quantity);
        if (Decimal64Utils.isZero(size) || Decimal64Utils.isPositive(size) == buy) {
            final long total = Decimal64Utils.add(Decimal64Utils.abs(size), quantity);
            avgCost = Decimal64Utils.divide(Decimal64Utils.add(Decimal64Utils.multiply(Decimal64Utils.abs(size), avgCost), Decimal64Utils.multiply(quantity, price)), total);
            size = Decimal64Utils.add(size, signed);
            return;
        }
        final long closed = Decimal64Utils.isLess(quantity, Decimal64Utils.abs(size)) ? quantity : Decimal64Utils.abs(size);
        final long gain = Decimal64Utils.multiply(closed, Decimal64Utils.subtract(price, avgCost));
        realizedPnL = Decimal64Utils.add(realizedPnL, buy ? Decimal64Utils.negate(gain) : gain);
        size = Decimal64Utils.add(size, signed);
        if (Decimal64Utils.isZero(size))
            avgCost = ZERO;
        else if (Decimal64Utils.isPositive(size) == buy)
            avgCost = price;
    }

    public void adjust(boolean relative, long size, long avgCost, long realizedPnL) {
        if (!Decimal64Utils.isNaN(size))
            this.size = relative ? Decimal64Utils.add(this.size, size) : size;
        if (!Decimal64Utils.isNaN(avgCost))
            this.avgCost = avgCost;
        if (!Decimal64Utils.isNaN(realizedPnL))
            this.realizedPnL = relative ? Decimal64Utils.add(this.realizedPnL, realizedPnL) : realizedPnL;
    }

    public void reset(boolean daily) {
        realizedPnL = ZERO;
        if (!daily)
            size = avgCost = ZERO;
    }

    @Override
    public String toString() {
        return path + " size=" + Decimal64Utils.toString(size) + " avgCost=" + Decimal64Utils.toString(avgCost) + " realizedPnL=" + Decimal64Utils.toString(realizedPnL);
    }
}
