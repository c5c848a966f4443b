/*
 * Specializes the generic service definition to Algorithm with AlgorithmContext.
 */
package lansaren.ember.definition;

import lansaren.ember.service.algorithm.Algorithm;
import lansaren.ember.service.algorithm.AlgorithmContext;

public class AlgorithmDef extends ServiceDef<Algorithm, AlgorithmContext> {

}
