// Stand-in for the trading message library: mutable position reset request.
package lansaren.ember.message.trade.oms;

import lansaren.ember.message.common.MutableApiMessage;

public class MutablePositionResetRequest extends MutableApiMessage implements PositionResetRequest {
    private CharSequence projection;
    private boolean daily;

    public CharSequence getProjection() { return projection; }
    public void setProjection(CharSequence value) { projection = str(value); }
    public boolean hasProjection() { return projection != null; }
    public boolean isDaily() { return daily; }
    public void setDaily(boolean value) { daily = value; }
}
