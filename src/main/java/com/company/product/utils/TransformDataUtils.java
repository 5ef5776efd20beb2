/*
 * Converts loosely typed Object values into boxed Java and Joda types. Null passes through as
 * null, except in convertToIntValue, which maps it to 0.
 */
package com.company.product.utils;

import java.math.BigInteger;
import java.sql.Timestamp;

import org.joda.time.DateTime;

public class TransformDataUtils {
    public static Boolean convertToBooleanValue(Object value) {
        if (value == null) {
            return null;
        }
        // Any value that is not a Boolean fails the cast with a ClassCastException.
        return (value instanceof Boolean) ? (Boolean) value : (boolean) value;
    }

    public static Long convertToLongValue(Object value) {
        if (value == null) {
            return null;
        }
        // A BigInteger too large for a long keeps only its low 64 bits. Any other value that is
        // not a Long, such as an Integer, throws a ClassCastException.
        return (value instanceof BigInteger) ? ((BigInteger) value).longValue() : (long) value;
    }

    public static BigInteger convertToBigIntegerValue(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof BigInteger) {
            return (BigInteger) value;
        }
        if (value instanceof Number) {
            return new BigInteger(value.toString());
        }

        throw new IllegalArgumentException("Value must be of type BigInteger or a numeric type.");
    }

    public static DateTime convertToDateTimeValue(Object value) {
        if (value == null) {
            return null;
        }

        // The value's string form is read as epoch milliseconds, so 0 or "0" gives the start of
        // the epoch in the default time zone.
        return new DateTime(new Timestamp(new BigInteger(String.valueOf(value)).longValue()));
    }

    public static int convertToIntValue(Object value) {
        return value != null ? (Integer) value : 0;
    }

    public static Integer convertToIntegerValue(Object value) {
        return value != null ? (Integer) value : null;
    }
}
