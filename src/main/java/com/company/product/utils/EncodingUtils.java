/*
 * Converts between strings and bytes in fixed charsets. It re-reads mis-decoded text as KOI8-R and
 * encodes or decodes US-ASCII.
 */
package com.company.product.utils;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Character encodings.
 */
public final class EncodingUtils {

    /**
     * Looked up once when the class loads, then shared.
     */
    private static final Charset KOI8_R = Charset.forName("KOI8-R");

    private EncodingUtils() {
    }

    /**
     * A text that was read one byte a character while it was KOI8-R, read again as KOI8-R.
     */
    public static String decodeKoi8r(String text) {
        // ISO-8859-1 turns each character 0–255 back into the byte it came from, and those bytes
        // are decoded again as KOI8-R. Characters above 255 become '?' and are lost.
        return text == null ? null : new String(text.getBytes(StandardCharsets.ISO_8859_1), KOI8_R);
    }

    public static String getAsciiString(byte[] bytes) {
        // Bytes above 127 decode to the replacement character.
        return bytes == null ? null : new String(bytes, StandardCharsets.US_ASCII);
    }

    public static byte[] getAsciiBytes(String text) {
        // Characters outside ASCII encode as '?'.
        return text == null ? null : text.getBytes(StandardCharsets.US_ASCII);
    }
}
