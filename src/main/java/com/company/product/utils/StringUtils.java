/*
 * Extends the Commons Lang StringUtils so its static helpers and these ones are reached through
 * one class; none of these fail on null input.
 */
package com.company.product.utils;

/**
 * Text helpers: those of Apache Commons Lang, and the product's own.
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {

    /**
     * The value's text, or null for no value.
     */
    public static String toString(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    /**
     * The value's text on one line: line breaks and the blanks around them become one space.
     */
    public static String toStringInline(Object value) {
        if (value == null) {
            return null;
        }
        // Each run of line breaks takes the blanks on both sides with it: "a \r\n  b\n" becomes "a
        // b". Tabs and spaces away from a break stay.
        return String.valueOf(value).replaceAll("\\s*[\\r\\n]+\\s*", " ").trim();
    }

    /**
     * Whether the text holds any of the candidates.
     */
    public static boolean contains(String text, String[] candidates) {
        if (text == null || candidates == null) {
            return false;
        }
        for (String candidate : candidates) {
            // An empty candidate matches any text.
            if (candidate != null && text.contains(candidate)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The text, or an empty text for none.
     */
    public static String toEmpty(String value) {
        return value == null ? EMPTY : value;
    }

    /**
     * The text without the dots that end it.
     */
    public static String removeLastDots(String value) {
        if (value == null) {
            return null;
        }
        int end = value.length();
        // "a.b..." gives "a.b"; a text of dots only gives an empty text.
        while (end > 0 && value.charAt(end - 1) == '.') {
            end--;
        }
        return value.substring(0, end);
    }

    /**
     * A name as VMware gives it, with its escaped characters ("%2f" for "/", "%5c" for "\", "%25"
     * for "%") turned back.
     */
    public static String unescapeVmwareUrlChars(String value) {
        if (value == null) {
            return null;
        }
        // "%25" is turned back last, so "%252f" gives "%2f" rather than "/".
        return value.replace("%2f", "/").replace("%2F", "/")
                .replace("%5c", "\\").replace("%5C", "\\")
                .replace("%25", "%");
    }
}
