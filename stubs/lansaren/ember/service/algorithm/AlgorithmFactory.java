// Stand-in for the server's algorithm framework: the config-built factory of an algorithm.
package lansaren.ember.service.algorithm;

import lansaren.ember.service.ServiceFactory;

public interface AlgorithmFactory extends ServiceFactory<Algorithm, AlgorithmContext> {
    @Override
    Algorithm create(AlgorithmContext context);
}
