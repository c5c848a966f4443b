// Stand-in for the order service framework: the destinations an order router may choose from.
package lansaren.ember.service.engine.router;

public final class OrderRouterContext {

    public OrderRouterContext(String[] algorithms, String[] connectors) {
    }
}
