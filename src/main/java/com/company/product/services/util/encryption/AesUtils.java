/*
 * Builds javax.crypto ciphers in two ways. encryptPassword and getCipherDecryptWithSalt share
 * cipher, which derives a key from the password and salt and sets up CBC with the IV, so
 * decrypting needs the salt and IV the encrypting side returned. getCipherEncrypt instead makes a
 * random key and an ECB cipher, returning the key bytes for later decryption.
 */
package com.company.product.services.util.encryption;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.core.annotations.N;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES ciphers. A password-based cipher takes its 256-bit key from the password and a 16-byte salt
 * (PBKDF2 with HMAC-SHA256) and runs in CBC mode with a 16-byte IV, so the same password, salt
 * and IV always give the same cipher; the salt and IV are kept beside what it encrypts.
 */
public final class AesUtils {

    /**
     * Both are 16 bytes; the IV must equal the AES block size for CBC.
     */
    public static final int SALT_LENGTH = 16;
    public static final int IV_LENGTH = 16;

    private static final String KEY_DERIVATION = "PBKDF2WithHmacSHA256";
    /**
     * Each derivation repeats the HMAC this many times, so every password-based cipher call costs
     * that work.
     */
    private static final int KEY_DERIVATION_ITERATIONS = 65536;
    /**
     * Used both as the derived key length and as the random key size, giving 32-byte keys.
     */
    private static final int KEY_BITS = 256;
    /**
     * PKCS5 padding rounds output up to whole 16-byte blocks, e.g. 20 bytes of input encrypt to
     * 32.
     */
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /**
     * ECB takes no IV, which is why getCipherEncrypt returns only the key.
     */
    private static final String KEY_TRANSFORMATION = "AES/ECB/PKCS5Padding";

    private static final SecureRandom RANDOM = new SecureRandom();

    private AesUtils() {
    }

    /**
     * A cipher, and the salt and IV that it was made with.
     */
    public static class EncryptionParameters {

        /**
         * The arrays are stored and returned as given, without copies.
         */
        private final Cipher cipher;
        private final byte[] salt;
        private final byte[] iv;

        public EncryptionParameters(Cipher cipher, byte[] salt, byte[] iv) {
            this.cipher = cipher;
            this.salt = salt;
            this.iv = iv;
        }

        public Cipher getCipher() {
            return cipher;
        }

        public byte[] getSalt() {
            return salt;
        }

        public byte[] getIv() {
            return iv;
        }
    }

    /**
     * An encrypting cipher for the password with a new random salt and IV.
     */
    public static EncryptionParameters getCipherEncryptWithSalt(String password)
            throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException {
        // Null salt and IV make encryptPassword draw both at random.
        return encryptPassword(password, null, null);
    }

    /**
     * An encrypting cipher for the password with the salt and IV, or new random ones where they
     * are not given.
     */
    public static EncryptionParameters encryptPassword(String password, @N byte[] salt, @N byte[] iv)
            throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException {
        // Passing only a salt keeps it and draws a fresh IV.
        byte[] usedSalt = salt == null ? random(SALT_LENGTH) : salt;
        byte[] usedIv = iv == null ? random(IV_LENGTH) : iv;
        return new EncryptionParameters(cipher(Cipher.ENCRYPT_MODE, password, usedSalt, usedIv), usedSalt, usedIv);
    }

    /**
     * The decrypting cipher for what was encrypted with the password, salt and IV.
     */
    public static Cipher getCipherDecryptWithSalt(String password, byte[] salt, byte[] iv)
            throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException {
        // A different password, salt or IV gives different key or IV input, so decryption fails or
        // yields wrong data.
        return cipher(Cipher.DECRYPT_MODE, password, salt, iv);
    }

    /**
     * An encrypting cipher with a new random key, and that key; the key alone decrypts.
     */
    public static Pair<Cipher, byte[]> getCipherEncrypt() throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(KEY_BITS, RANDOM);
        SecretKey key = generator.generateKey();
        // The key carries no salt or IV; decrypting needs these key bytes and the same
        // transformation.
        Cipher cipher = Cipher.getInstance(KEY_TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return new ImmutablePair<>(cipher, key.getEncoded());
    }

    private static Cipher cipher(int mode, String password, byte[] salt, byte[] iv)
            throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException {
        // Checked before derivation so a null password gives InvalidKeySpecException instead of a
        // NullPointerException from toCharArray.
        if (password == null) {
            throw new InvalidKeySpecException("No password");
        }
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, KEY_DERIVATION_ITERATIONS, KEY_BITS);
        try {
            byte[] key = SecretKeyFactory.getInstance(KEY_DERIVATION).generateSecret(spec).getEncoded();
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher;
        } finally {
            // Runs even when derivation or init throws, wiping the spec's copy of the password.
            spec.clearPassword();
        }
    }

    /**
     * Fresh bytes from the shared SecureRandom for salts and IVs.
     */
    private static byte[] random(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }
}
