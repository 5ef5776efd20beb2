/*
 * Converts single columns of query result rows into Long, Integer or String, accepting any Number
 * subclass for number columns and passing null through.
 */
package com.company.product.utils.hibernate;

/**
 * Reading the values of the rows that queries return.
 */
public final class DaoUtils {

    private DaoUtils() {
    }

    /**
     * The number in the row's column as a Long, whatever number type the database gave; null
     * for no value.
     */
    public static Long asLong(Object[] row, int index) {
        Object value = row[index];
        // A non-number value throws ClassCastException; a BigDecimal of 3.7 becomes 3.
        return value == null ? null : ((Number) value).longValue();
    }

    /**
     * The number in the row's column as an Integer; null for no value.
     */
    public static Integer asInt(Object[] row, int index) {
        Object value = row[index];
        // intValue keeps only the low 32 bits, so 2147483648L becomes -2147483648.
        return value == null ? null : ((Number) value).intValue();
    }

    /**
     * The row's column as text; null for no value.
     */
    public static String asString(Object[] row, int index) {
        Object value = row[index];
        return value == null ? null : value.toString();
    }
}
