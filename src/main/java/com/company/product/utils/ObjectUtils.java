package com.company.product.utils;

import java.util.Objects;

/**
 * Object helpers: those of Apache Commons Lang, and the product's own.
 */
public class ObjectUtils extends org.apache.commons.lang3.ObjectUtils {

    /**
     * Whether both are null or equal.
     */
    public static boolean safeEquals(Object first, Object second) {
        return Objects.equals(first, second);
    }
}
