// Stand-in for the trading message library: projection keys of positions and risk tables.
package lansaren.ember.message.risk;

public enum ProjectionKey {
    Source, Destination, Exchange, Account, Trader, Symbol, Currency, ModuleKey, PortfolioKey
}
