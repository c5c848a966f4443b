// Stand-in for the order service framework: plug-in that rewrites order requests before they reach the engine.
package lansaren.ember.service;

import lansaren.ember.message.trade.OrderRequest;

@FunctionalInterface
public interface OrderRequestTransformer {

    /** Returns the request to pass on: the one given or a changed copy; null drops it. */
    OrderRequest transform(OrderRequest request);
}
