package com.epam.deltix.dfp;

import org.junit.jupiter.api.Test;

import static com.epam.deltix.dfp.Decimal64Utils.*;
import static org.junit.jupiter.api.Assertions.*;

class Decimal64UtilsTest {

    @Test
    void layoutMatchesTheCodesLiterals() {
        assertEquals(3584865303386914816L, ZERO);
        assertEquals(-128L, NULL);
        assertTrue(isNaN(NULL));
        assertEquals(0x31C0000000000001L, ONE);
        assertEquals(0x6C7386F26FC0FFFFL, parse("9999999999999999"));
        assertEquals(ZERO, parse("0"));
    }

    @Test
    void parsesAndPrints() {
        assertEquals("1.5", Decimal64Utils.toString(parse("1.50")));
        assertEquals("-200", Decimal64Utils.toString(parse("-2e2")));
        assertEquals("0.000001", Decimal64Utils.toString(fromFixedPoint(1, 6)));
        assertEquals("0.1", Decimal64Utils.toString(fromDouble(0.1)));
        assertEquals("NaN", Decimal64Utils.toString(NULL));
        assertEquals("-Infinity", Decimal64Utils.toString(parse("-Infinity")));
        assertThrows(NumberFormatException.class, () -> parse("1.2.3"));
    }

    @Test
    void arithmeticRoundsToSixteenDigits() {
        assertEquals(parse("4.0"), add(parse("1.5"), parse("2.5")));
        assertEquals(parse("0.3333333333333333"), divide(ONE, fromLong(3)));
        assertEquals("10000000000000000", Decimal64Utils.toString(add(parse("9999999999999999"), parse("0.5"))));
        assertEquals(parse("0.15"), multiply(parse("0.5"), parse("0.3")));
        assertEquals(parse("0.0125"), divideByInteger(parse("1.25"), 100));
        assertEquals(parse("-7.5"), subtract(parse("2.5"), multiplyByInteger(parse("2.5"), 4)));
        assertEquals(parse("Infinity"), multiply(parse("1e300"), parse("1e300")));
        assertTrue(isZero(multiply(parse("1e-300"), parse("1e-300"))));
        assertEquals(parse("-Infinity"), divide(fromLong(-1), ZERO));
        assertTrue(isNaN(add(NULL, ONE)));
        assertEquals(2.675, toDouble(parse("2.675")));
    }

    @Test
    void comparesByValue() {
        assertFalse(isNotEqual(parse("1.50"), parse("1.5")));
        assertTrue(isLess(parse("-3"), abs(parse("-2"))));
        assertTrue(isGreater(negate(parse("-1")), ZERO));
        assertTrue(isZero(parse("-0.00")));
        assertFalse(isPositive(ZERO));
        assertFalse(isLess(NULL, ONE));
        assertTrue(isNotEqual(NULL, NULL));
    }

    @Test
    void roundsToMultiples() {
        long cent = fromFixedPoint(1, 2);
        assertEquals(parse("-1.24"), roundTowardsNegativeInfinity(parse("-1.231"), cent));
        assertEquals(parse("1.24"), roundToNearestTiesAwayFromZero(parse("1.235"), cent));
        assertEquals(parse("-1.24"), roundToNearestTiesAwayFromZero(parse("-1.235"), cent));
    }
}
