/*
 * Encrypts and decrypts text for database columns with one password-based algorithm and a fixed
 * salt. The key is read from a system property on every call, so it must be set before the first
 * value is encrypted or decrypted. Text is turned into bytes as UTF-8, and the same happens in
 * reverse on decryption.
 */
package com.company.product.utils.hibernate.encryption;

import com.company.product.PlatformConstants;
import com.company.product.utils.encryption.EncryptionException;
import com.company.product.utils.encryption.EncryptionUtils;

import java.nio.charset.StandardCharsets;

/**
 * Encrypts the database's secret values with the database encryption key, which the product sets
 * as the system property "database.encryption.key" at startup.
 */
public final class DatabaseEncryptionUtils {

    /**
     * Both directions use this algorithm and the same salt; data written under other settings
     * cannot be read back with them.
     */
    public static final String ALGORITHM = "PBEWithSHA256And256BitAES-CBC-BC";
    public static final String KEY_PROPERTY = "database.encryption.key";

    private DatabaseEncryptionUtils() {
    }

    private static String key() throws EncryptionException {
        // Read on each call rather than cached, so a key set later in startup is still picked up.
        String key = System.getProperty(KEY_PROPERTY);
        // A missing or empty key fails with EncryptionException rather than encrypting with an
        // empty password.
        if (key == null || key.isEmpty()) {
            throw new EncryptionException("The database encryption key is not set");
        }
        return key;
    }

    public static byte[] encryptToBytes(String value) throws EncryptionException {
        // Null is passed through before the key is read, so null values never need the key to be
        // set.
        if (value == null) {
            return null;
        }
        return EncryptionUtils.encrypt(value.getBytes(StandardCharsets.UTF_8), PlatformConstants.DATABASE_ENCRYPTION_SALT, ALGORITHM, key());
    }

    public static String decryptToString(byte[] value) throws EncryptionException {
        if (value == null) {
            return null;
        }
        // Decryption must use the same key that encrypted the bytes; a different key ends in an
        // EncryptionException from EncryptionUtils or in garbled text.
        return new String(EncryptionUtils.decrypt(value, PlatformConstants.DATABASE_ENCRYPTION_SALT, ALGORITHM, key()), StandardCharsets.UTF_8);
    }
}
