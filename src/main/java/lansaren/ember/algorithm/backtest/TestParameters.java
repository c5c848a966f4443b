package lansaren.ember.algorithm.backtest;

import lansaren.util.lang.StringUtils;

import java.util.function.BiPredicate;
import java.util.function.Function;

/**
 * Parameters for algorithm testing.
 */
public class TestParameters implements Cloneable {
    // should algorithm to be tested with request simulator
    public boolean useSimulator;

    // subscription for market events
    public String marketDataSubscription;

    // stream key used for query calendar
    public String calendarStreamKey;

    // transforms generated output text
    public Function<String, String> outputTransformer = text -> text;

    // compares generated output text
    public BiPredicate<String, String> outputComparator = StringUtils::equals;

    /**
     * Shallow copy: the clone shares the same transformer, comparator and string values with the
     * original.
     */
    @Override
    public TestParameters clone() {
        try {
            // Cannot throw here, because the class implements Cloneable.
            return (TestParameters) super.clone();
        } catch (CloneNotSupportedException e) {
            // not expected
            throw new RuntimeException(e);
        }
    }
}
