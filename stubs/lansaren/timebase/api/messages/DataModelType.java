// Stand-in for the TimeBase API: depth of market data an order book keeps.
package lansaren.timebase.api.messages;

public enum DataModelType {
    LEVEL_ONE, LEVEL_TWO
}
