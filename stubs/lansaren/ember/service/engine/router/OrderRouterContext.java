// Stand-in for the order service framework: the destinations an order router may choose from.
package lansaren.ember.service.engine.router;

public final class OrderRouterContext {

    private final String[] algorithms;
    private final String[] connectors;

    public OrderRouterContext(String[] algorithms, String[] connectors) {
        this.algorithms = algorithms;
        this.connectors = connectors;
    }

    /** Names of the configured algorithms. */
    public String[] getAlgorithms() {
        return algorithms;
    }

    /** Names of the configured connectors. */
    public String[] getConnectors() {
        return connectors;
    }
}
