package com.company.product.utils;

import java.math.BigDecimal;

/**
 * Number helpers: those of Apache Commons Lang, and the product's own.
 */
public class NumberUtils extends org.apache.commons.lang3.math.NumberUtils {

    /**
     * The number as an int, or the default for no number.
     */
    public static int toInt(Integer value, int defaultValue) {
        return value == null ? defaultValue : value;
    }

    /**
     * The sum of the total and the number, a missing one counting as 0; null when both are
     * missing.
     */
    public static Double add(Double total, Number value) {
        if (total == null && value == null) {
            return null;
        }
        return BigDecimal.valueOf(total == null ? 0 : total).add(BigDecimal.valueOf(value == null ? 0 : value.doubleValue())).doubleValue();
    }

}
