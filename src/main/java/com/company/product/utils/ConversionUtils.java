/*
 * Converts megabytes of 1024 * 1024 bytes into bytes.
 */
package com.company.product.utils;

/**
 * Unit conversions.
 */
public final class ConversionUtils {

    private static final long BYTES_PER_MEGABYTE = 1024L * 1024L;

    private ConversionUtils() {
    }

    /**
     * Megabytes (of 1024 * 1024 bytes) in bytes.
     */
    public static long toBytes(long megabytes) {
        // For example, 5 gives 5 * 1048576 = 5242880.
        return megabytes * BYTES_PER_MEGABYTE;
    }
}
