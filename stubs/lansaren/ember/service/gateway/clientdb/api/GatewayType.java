// Stand-in for the gateway framework: the kinds of FIX gateway.
package lansaren.ember.service.gateway.clientdb.api;

public enum GatewayType {
    FIX_ORDER_ENTRY, FIX_MARKET_DATA
}
