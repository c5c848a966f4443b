// Stand-in for the anvil utility library: never idles.
package lansaren.anvil.util.concurrent.strategy;

public class NoOpIdleStrategy extends AgronaIdleStrategy {

    public static final NoOpIdleStrategy INSTANCE = new NoOpIdleStrategy();

    public NoOpIdleStrategy() {
        super(org.agrona.concurrent.NoOpIdleStrategy.INSTANCE);
    }
}
