/*
 * Builds the logging test algorithm, handing it the logger taken from the supplied algorithm
 * context.
 */
package lansaren.ember.algorithm.backtest.testalgo;

import lansaren.ember.service.algorithm.AlgorithmContext;
import lansaren.ember.service.algorithm.AlgorithmFactory;

public class TestAlgorithmFactory implements AlgorithmFactory {
    @Override
    public TestAlgorithm create (AlgorithmContext ctx) {
        return (new TestAlgorithm (ctx.getLogger ()));
    }
}
