// Stand-in for the order service framework: makes the engine's order router (factory bound at engine.router).
package lansaren.ember.service.engine.router;

public interface OrderRouterFactory {

    OrderRouter create(OrderRouterContext context);
}
