// Stand-in for the server's algorithm framework: what an algorithm is given to work with.
package lansaren.ember.service.algorithm;

import lansaren.gflog.Log;

public interface AlgorithmContext {
    Log getLogger();
}
