// Stand-in for the trading message library: mutable position snapshot.
package lansaren.ember.message.trade.oms;

import com.epam.deltix.dfp.Decimal64Utils;
import com.epam.deltix.dfp.Decimal;
import lansaren.ember.message.common.MutableApiMessage;

public class MutablePositionSnapshot extends MutableApiMessage implements PositionSnapshot {
    private CharSequence requestId;
    private CharSequence projectionPath;
    private boolean relative;
    private long size = Decimal64Utils.NULL;
    private long averageCost = Decimal64Utils.NULL;
    private long realizedPnL = Decimal64Utils.NULL;
    private boolean last;

    public CharSequence getRequestId() { return requestId; }
    public void setRequestId(CharSequence value) { requestId = str(value); }
    public boolean hasRequestId() { return requestId != null; }
    public CharSequence getProjectionPath() { return projectionPath; }
    public void setProjectionPath(CharSequence value) { projectionPath = str(value); }
    public boolean hasProjectionPath() { return projectionPath != null; }
    public boolean isRelative() { return relative; }
    public void setRelative(boolean value) { relative = value; }
    public long getSize() { return size; }
    public void setSize(@Decimal long value) { size = value; }
    public boolean hasSize() { return size != Decimal64Utils.NULL; }
    public long getAverageCost() { return averageCost; }
    public void setAverageCost(@Decimal long value) { averageCost = value; }
    public boolean hasAverageCost() { return averageCost != Decimal64Utils.NULL; }
    public long getRealizedPnL() { return realizedPnL; }
    public void setRealizedPnL(@Decimal long value) { realizedPnL = value; }
    public boolean hasRealizedPnL() { return realizedPnL != Decimal64Utils.NULL; }
    public boolean isLast() { return last; }
    public void setLast(boolean value) { last = value; }
}
