// Stand-in for the order service's risk framework: reads an order request's value for a projection key.
package lansaren.ember.service.oms.risk;

import lansaren.anvil.util.codec.AlphanumericCodec;
import lansaren.ember.message.risk.ProjectionKey;
import lansaren.ember.message.trade.OrderNewRequest;

public class DefaultProjectionValueDefinition {

    /** The request's value for the key, or null when the request has none. */
    public CharSequence getValue(ProjectionKey key, OrderNewRequest request) {
        switch (key.name()) {
            case "Account":
                return request.getAccount();
            case "Symbol":
                return request.getSymbol();
            case "Trader":
                return request.getTraderId();
            case "Source":
                return alphanumeric(request.getSourceId());
            case "Destination":
                return alphanumeric(request.getDestinationId());
            case "Exchange":
                return alphanumeric(request.getExchangeId());
            case "Currency":
                return alphanumeric(request.getCurrency());
            default:
                return null;
        }
    }

    private static CharSequence alphanumeric(long value) {
        return value == Long.MIN_VALUE || value == 0 ? null : AlphanumericCodec.decode(value);
    }
}
