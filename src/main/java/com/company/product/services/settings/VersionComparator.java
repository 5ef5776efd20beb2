/*
 * Static helper that cannot be instantiated. Both compare methods return only -1, 0 or 1.
 */
package com.company.product.services.settings;

/**
 * Compares dotted versions part by part as numbers: "10.2" is after "9.4". A missing part counts
 * as 0, and a part that is not a number is compared by its leading digits.
 */
public final class VersionComparator {

    private VersionComparator() {
    }

    /**
     * Compares all the parts.
     */
    public static int compare(String first, String second) {
        return compare(first, second, Integer.MAX_VALUE);
    }

    /**
     * Compares the first partCount parts only: compare("9.4.1", "9.4.7", 2) is 0. A null version
     * is before any other.
     */
    public static int compare(String first, String second, int partCount) {
        if (first == null || second == null) {
            // Two nulls are equal. A null first gives -1, and a null second gives 1.
            return first == null ? (second == null ? 0 : -1) : 1;
        }
        // Spaces around a version are trimmed. split drops trailing empty parts, so "9.4." has two
        // parts.
        String[] a = first.trim().split("\\.");
        String[] b = second.trim().split("\\.");
        int parts = Math.min(partCount, Math.max(a.length, b.length));
        for (int i = 0; i < parts; i++) {
            long x = i < a.length ? number(a[i]) : 0;
            long y = i < b.length ? number(b[i]) : 0;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    private static long number(String part) {
        int end = 0;
        // Reads at most 18 leading digits, so parseLong cannot overflow. "7rc2" gives 7, and "rc1"
        // gives 0.
        while (end < part.length() && Character.isDigit(part.charAt(end)) && end < 18) {
            end++;
        }
        return end == 0 ? 0 : Long.parseLong(part.substring(0, end));
    }
}
