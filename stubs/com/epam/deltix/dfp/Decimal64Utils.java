// Stand-in for the decimal library: IEEE 754-2008 decimal64 values in the binary integer (BID) layout, held in a long.
package com.epam.deltix.dfp;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

public final class Decimal64Utils {

    private static final int BIAS = 398;
    private static final int MIN_EXPONENT = -BIAS;
    private static final int MAX_EXPONENT = 369;
    private static final long MAX_COEFFICIENT = 9_999_999_999_999_999L;
    private static final long SIGN = Long.MIN_VALUE;
    private static final long SPECIAL = 0x7800_0000_0000_0000L;
    private static final long NAN_MASK = 0x7C00_0000_0000_0000L;
    private static final long LARGE = 0x6000_0000_0000_0000L;

    public static final long NaN = NAN_MASK;
    private static final long POSITIVE_INFINITY = SPECIAL;
    private static final long NEGATIVE_INFINITY = SPECIAL | SIGN;
    /** The "no value" marker: a signalling NaN with the sign set. */
    public static final long NULL = -128L;
    public static final long ZERO = pack(false, 0, 0);
    public static final long ONE = pack(false, 0, 1);

    private Decimal64Utils() {
    }

    public static boolean isNull(final long value) {
        return value == NULL;
    }

    public static boolean isNaN(final long value) {
        return (value & NAN_MASK) == NAN_MASK;
    }

    private static boolean isInfinity(final long value) {
        return (value & NAN_MASK) == SPECIAL;
    }

    private static boolean isFinite(final long value) {
        return (value & SPECIAL) != SPECIAL;
    }

    public static boolean isZero(final long value) {
        return isFinite(value) && coefficient(value) == 0;
    }

    public static boolean isPositive(final long value) {
        return !isNaN(value) && (value & SIGN) == 0 && !isZero(value);
    }

    public static boolean isLess(final long a, final long b) {
        return !isNaN(a) && !isNaN(b) && compare(a, b) < 0;
    }

    public static boolean isGreater(final long a, final long b) {
        return !isNaN(a) && !isNaN(b) && compare(a, b) > 0;
    }

    public static boolean isNotEqual(final long a, final long b) {
        return isNaN(a) || isNaN(b) || compare(a, b) != 0;
    }

    public static long negate(final long value) {
        return value ^ SIGN;
    }

    public static long abs(final long value) {
        return value & ~SIGN;
    }

    public static long add(final long a, final long b) {
        if (!isFinite(a) || !isFinite(b)) {
            return fromDouble(toDouble(a) + toDouble(b));
        }
        // Finite sums here go through BigDecimal objects, so every call allocates, while the
        // library computes on the long's bits; products and quotients below work the same way.
        return fromBigDecimal(toBigDecimal(a).add(toBigDecimal(b)));
    }

    public static long subtract(final long a, final long b) {
        return add(a, negate(b));
    }

    public static long multiply(final long a, final long b) {
        if (!isFinite(a) || !isFinite(b)) {
            return fromDouble(toDouble(a) * toDouble(b));
        }
        return fromBigDecimal(toBigDecimal(a).multiply(toBigDecimal(b)));
    }

    public static long multiply(final long a, final long b, final long c) {
        return multiply(multiply(a, b), c);
    }

    public static long multiplyByInteger(final long value, final int factor) {
        return multiply(value, fromLong(factor));
    }

    public static long divide(final long a, final long b) {
        if (!isFinite(a) || !isFinite(b) || isZero(b)) {
            return fromDouble(toDouble(a) / toDouble(b));
        }
        return fromBigDecimal(toBigDecimal(a).divide(toBigDecimal(b), MathContext.DECIMAL64));
    }

    public static long divideByInteger(final long value, final int divisor) {
        return divide(value, fromLong(divisor));
    }

    /** The largest multiple of {@code multiple} not above {@code value}. */
    public static long roundTowardsNegativeInfinity(final long value, final long multiple) {
        return round(value, multiple, RoundingMode.FLOOR);
    }

    /** The nearest multiple of {@code multiple}; halves go away from zero. */
    public static long roundToNearestTiesAwayFromZero(final long value, final long multiple) {
        return round(value, multiple, RoundingMode.HALF_UP);
    }

    public static long fromLong(final long value) {
        return fromBigDecimal(BigDecimal.valueOf(value));
    }

    /** {@code mantissa * 10^-numberOfDigits}. */
    public static long fromFixedPoint(final long mantissa, final int numberOfDigits) {
        return fromBigDecimal(BigDecimal.valueOf(mantissa, numberOfDigits));
    }

    public static long fromDouble(final double value) {
        if (Double.isNaN(value)) {
            return NaN;
        }
        if (Double.isInfinite(value)) {
            return value > 0 ? POSITIVE_INFINITY : NEGATIVE_INFINITY;
        }
        return fromBigDecimal(new BigDecimal(value));
    }

    public static double toDouble(final long value) {
        if (isNaN(value)) {
            return Double.NaN;
        }
        if (isInfinity(value)) {
            return (value & SIGN) == 0 ? Double.POSITIVE_INFINITY : Double.NEGATIVE_INFINITY;
        }
        final double result = toBigDecimal(value).doubleValue();
        return (value & SIGN) != 0 && result == 0 ? -0.0 : result;
    }

    private static long fromBigDecimal(final BigDecimal value) {
        final BigDecimal rounded = value.round(MathContext.DECIMAL64);
        final boolean negative = rounded.signum() < 0;
        long coefficient = rounded.unscaledValue().abs().longValueExact();
        int exponent = -rounded.scale();
        if (exponent < MIN_EXPONENT) {
            final BigDecimal subnormal = rounded.setScale(-MIN_EXPONENT, RoundingMode.HALF_EVEN);
            coefficient = subnormal.unscaledValue().abs().longValueExact();
            exponent = MIN_EXPONENT;
        }
        while (exponent > MAX_EXPONENT && coefficient != 0 && coefficient <= MAX_COEFFICIENT / 10) {
            coefficient *= 10;
            exponent--;
        }
        if (exponent > MAX_EXPONENT) {
            if (coefficient != 0) {
                return negative ? NEGATIVE_INFINITY : POSITIVE_INFINITY;
            }
            exponent = MAX_EXPONENT;
        }
        return pack(negative, exponent, coefficient);
    }

    /** The finite value as a BigDecimal; NaN and infinities throw. */
    private static BigDecimal toBigDecimal(final long value) {
        if (!isFinite(value)) {
            throw new ArithmeticException("Not a finite decimal: " + toString(value));
        }
        final BigDecimal result = BigDecimal.valueOf(coefficient(value), -exponent(value));
        return (value & SIGN) != 0 ? result.negate() : result;
    }

    /** Accepts plain and scientific notation, and NaN / Infinity with an optional sign. */
    public static long parse(final CharSequence text) {
        final String s = text.toString().trim();
        final String unsigned = (s.startsWith("+") || s.startsWith("-")) ? s.substring(1) : s;
        if (unsigned.equalsIgnoreCase("NaN")) {
            return NaN;
        }
        if (unsigned.equalsIgnoreCase("Infinity") || unsigned.equalsIgnoreCase("Inf")) {
            return s.startsWith("-") ? NEGATIVE_INFINITY : POSITIVE_INFINITY;
        }
        final BigDecimal value = new BigDecimal(s);
        final long result = fromBigDecimal(value);
        return (value.signum() == 0 && s.startsWith("-")) ? result | SIGN : result;
    }

    /** Plain notation without trailing zeros: "1.5", "-200", "0", "NaN", "Infinity". */
    public static String toString(final long value) {
        if (isNaN(value)) {
            return "NaN";
        }
        if (isInfinity(value)) {
            return (value & SIGN) == 0 ? "Infinity" : "-Infinity";
        }
        final BigDecimal decimal = toBigDecimal(value);
        return decimal.signum() == 0 ? "0" : decimal.stripTrailingZeros().toPlainString();
    }

    private static long round(final long value, final long multiple, final RoundingMode mode) {
        if (!isFinite(value) || !isFinite(multiple) || isZero(multiple)) {
            return NaN;
        }
        final BigDecimal step = toBigDecimal(multiple);
        return fromBigDecimal(toBigDecimal(value).divide(step, 0, mode).multiply(step));
    }

    private static int compare(final long a, final long b) {
        if (isInfinity(a) || isInfinity(b)) {
            return Double.compare(toDouble(a), toDouble(b));
        }
        return toBigDecimal(a).compareTo(toBigDecimal(b));
    }

    private static long coefficient(final long value) {
        if ((value & LARGE) == LARGE) {
            final long coefficient = (value & 0x0007_FFFF_FFFF_FFFFL) | (1L << 53);
            return coefficient > MAX_COEFFICIENT ? 0 : coefficient;
        }
        return value & 0x001F_FFFF_FFFF_FFFFL;
    }

    private static int exponent(final long value) {
        final int shift = (value & LARGE) == LARGE ? 51 : 53;
        return (int) ((value >>> shift) & 0x3FF) - BIAS;
    }

    private static long pack(final boolean negative, final int exponent, final long coefficient) {
        final long sign = negative ? SIGN : 0;
        final long biased = exponent + BIAS;
        if (coefficient < (1L << 53)) {
            return sign | (biased << 53) | coefficient;
        }
        return sign | LARGE | (biased << 51) | (coefficient & 0x0007_FFFF_FFFF_FFFFL);
    }
}
