// Stand-in for the order service framework: current fee rates of one exchange (decimal fractions, not percent).
package lansaren.ember.service.fees;

public interface FeeScheduleLookup {

    long getTakerFee(CharSequence symbol);

    long getMakerFee(CharSequence symbol);

    boolean isAssumeTakerSide();

    boolean isInverse();
}
