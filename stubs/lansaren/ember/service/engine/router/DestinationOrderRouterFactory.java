// Stand-in for the order service framework: the router factory that routes each order to the destination its request names.
package lansaren.ember.service.engine.router;

public class DestinationOrderRouterFactory implements OrderRouterFactory {

    @Override
    public OrderRouter create(OrderRouterContext context) {
        return OrderRouter.BY_DESTINATION;
    }
}
