package com.company.product.utils;

/**
 * Whole-number arithmetic.
 */
public final class MathUtils {

    private MathUtils() {
    }

    /**
     * The base raised to the exponent; an exponent below 0 counts as 0.
     */
    public static long power(long base, int exponent) {
        long result = 1;
        for (int i = 0; i < exponent; i++) {
            result = Math.multiplyExact(result, base);
        }
        return result;
    }
}
