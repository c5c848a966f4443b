// Stand-in for the decimal library: marks a long that holds an IEEE 754-2008 decimal64 value.
package com.epam.deltix.dfp;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Decimal {
}
