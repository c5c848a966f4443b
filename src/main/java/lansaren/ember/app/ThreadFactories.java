/*
 * Maps a thread purpose name to a ThreadFactory; DEFAULT builds a NamedThreadFactory from it, and
 * apply delegates to create so the interface also works as a Function.
 */
package lansaren.ember.app;

import lansaren.anvil.util.concurrent.NamedThreadFactory;

import java.util.concurrent.ThreadFactory;
import java.util.function.Function;

@FunctionalInterface
public interface ThreadFactories extends Function<String, ThreadFactory> {

    ThreadFactories DEFAULT = NamedThreadFactory::new;

    ThreadFactory create(String purpose);

    @Override
    default ThreadFactory apply(String purpose) {
        return create(purpose);
    }
}
