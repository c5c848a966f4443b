// Stand-in for the anvil utility library: what a worker loop does when it found little or no work.
package lansaren.anvil.util.concurrent.strategy;

public interface IdleStrategy {

    void idle(int workCount);

    void idle();

    void reset();
}
