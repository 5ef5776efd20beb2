/*
 * Computes MD5, SHA-1, SHA-256 or SHA-512 hashes of strings and files as lower-case hex, and
 * converts byte fingerprints to and from colon-separated upper-case hex. Each hash call gets a
 * fresh MessageDigest, because a digest keeps state between updates.
 */
package com.company.product.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;

/**
 * Hashes of texts and files, and the text form of certificate fingerprints.
 */
public final class HashUtils {

    /**
     * Maps each choice to its JCA algorithm name, as MessageDigest.getInstance expects.
     */
    public enum TYPE {
        MD5("MD5"),
        SHA1("SHA-1"),
        SHA256("SHA-256"),
        SHA512("SHA-512");

        private final String algorithm;

        TYPE(String algorithm) {
            this.algorithm = algorithm;
        }

        public String getAlgorithm() {
            return algorithm;
        }
    }

    private HashUtils() {
    }

    private static MessageDigest digest(TYPE type) {
        try {
            return MessageDigest.getInstance(type.getAlgorithm());
        } catch (NoSuchAlgorithmException e) {
            // Wrapped unchecked, so callers don't have to handle the checked exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The hash of the text's UTF-8 bytes, in lower-case hex.
     */
    public static String calculate(String text, TYPE type) {
        // Commons Codec writes lower-case hex, two digits a byte: 32 characters for MD5, 64 for
        // SHA-256. A null text throws NullPointerException.
        return Hex.encodeHexString(digest(type).digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * The hash of the file's content, in lower-case hex.
     */
    public static String calculate(File file, TYPE type) throws IOException {
        MessageDigest digest = digest(type);
        try (InputStream in = Files.newInputStream(file.toPath())) {
            // Reads in 64 KB blocks, so a large file is never held in memory at once.
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        return Hex.encodeHexString(digest.digest());
    }

    /**
     * A fingerprint as upper-case hex pairs separated by colons, such as "0A:1B:2C".
     */
    public static String encodeFingerprint(byte[] fingerprint) {
        if (fingerprint == null) {
            return null;
        }
        // Three characters a byte covers the two digits and a colon, with one to spare.
        StringBuilder text = new StringBuilder(fingerprint.length * 3);
        for (int i = 0; i < fingerprint.length; i++) {
            if (i > 0) {
                text.append(':');
            }
            // A negative byte prints as its unsigned value, so {10, 27, -1} gives "0A:1B:FF". An
            // empty array gives "".
            text.append(String.format("%02X", fingerprint[i]));
        }
        return text.toString();
    }

    /**
     * The bytes of a fingerprint written as hex, with or without colons between the pairs.
     */
    public static byte[] decodeFingerprint(String fingerprint) {
        if (fingerprint == null) {
            return null;
        }
        // Colons and spaces are removed anywhere, so "0a:1b", "0A 1B" and "0a1b" all give the same
        // bytes.
        String hex = fingerprint.replace(":", "").replace(" ", "").trim();
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Parses two digits at a time in either case; 255 casts to byte -1, the reverse of
            // encodeFingerprint. A non-hex pair throws NumberFormatException.
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
