/*
 * Holds static helpers for backup encryption. encrypt and decrypt share run, which builds a
 * password-based key and cipher from one algorithm name. generatePresharedKey derives a
 * fixed-length key with PBKDF2. The remaining predicates inspect BackupEncryptionInfo fields or
 * walk an exception's cause chain, and they keep no state.
 */
package com.company.product.utils.encryption;

import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.apache.commons.lang3.StringUtils;

import software.amazon.awssdk.awscore.exception.AwsServiceException;

/**
 * Password-based encryption, the keys shared with transporters, and checks of backup encryption
 * settings.
 */
public final class EncryptionUtils {

    /**
     * Iteration count for encrypt and decrypt; data encrypted with one count can only be decrypted
     * with the same count.
     */
    private static final int PBE_ITERATIONS = 1000;
    private static final int PRESHARED_KEY_ITERATIONS = 65536;
    /**
     * 256 bits gives a 32-byte key from generatePresharedKey.
     */
    private static final int PRESHARED_KEY_BITS = 256;
    private static final String PRESHARED_KEY_ALGORITHM = "PBKDF2WithHmacSHA256";

    private EncryptionUtils() {
    }

    /**
     * Encrypts the data with a key made from the password and salt by the password-based
     * algorithm, such as "PBEWithSHA256And256BitAES-CBC-BC".
     */
    public static byte[] encrypt(byte[] data, byte[] salt, String algorithm, String password) throws EncryptionException {
        return run(Cipher.ENCRYPT_MODE, data, salt, algorithm, password);
    }

    /**
     * Decrypts what encrypt made with the same salt, algorithm and password.
     */
    public static byte[] decrypt(byte[] data, byte[] salt, String algorithm, String password) throws EncryptionException {
        return run(Cipher.DECRYPT_MODE, data, salt, algorithm, password);
    }

    private static byte[] run(int mode, byte[] data, byte[] salt, String algorithm, String password) throws EncryptionException {
        if (password == null) {
            throw new EncryptionException("No encryption password");
        }
        try {
            // The same algorithm name picks both the key factory and the cipher. The salt and
            // iteration count travel in the parameter spec, so decrypt must get the salt that
            // encrypt used.
            SecretKey key = SecretKeyFactory.getInstance(algorithm).generateSecret(new PBEKeySpec(password.toCharArray()));
            Cipher cipher = Cipher.getInstance(algorithm);
            cipher.init(mode, key, new PBEParameterSpec(salt, PBE_ITERATIONS));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new EncryptionException(e);
        }
    }

    /**
     * The key that the product and a transporter share: derived from the password with the
     * transporter's uuid as salt.
     */
    public static byte[] generatePresharedKey(String uuid, String password) throws EncryptionException {
        if (uuid == null || password == null) {
            throw new EncryptionException("A preshared key needs a uuid and a password");
        }
        try {
            // The uuid's UTF-8 bytes are the salt, so both sides holding the same uuid and
            // password derive identical keys.
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), uuid.getBytes(StandardCharsets.UTF_8),
                    PRESHARED_KEY_ITERATIONS, PRESHARED_KEY_BITS);
            return SecretKeyFactory.getInstance(PRESHARED_KEY_ALGORITHM).generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new EncryptionException(e);
        }
    }

    /**
     * Whether the backup is encrypted and its password must be given again: its salt or IV is
     * known but its hash is not.
     */
    public static boolean isExistingEncryptionCondition(BackupEncryptionInfo info) {
        // Only the flag and the hash are checked; with encryption on and hash "" this is true
        // whatever the salt and IV hold.
        return info != null && info.isUseBackupEncryption() && StringUtils.isEmpty(info.getHash());
    }

    /**
     * Whether the backup has no hash wrapped by a KMS key to unwrap.
     */
    public static boolean isEmptyKmsKeyInfo(BackupEncryptionInfo info) {
        // True unless both the wrapped hash and the KMS uuid are non-empty; a null info counts as
        // empty.
        return info == null || StringUtils.isEmpty(info.getKHash()) || StringUtils.isEmpty(info.getKmsUuid());
    }

    /**
     * Whether the backup's encryption settings are broken: only one of its salt and IV is known.
     */
    public static boolean isCorruptedSavepoint(BackupEncryptionInfo info) {
        // Comparing the two emptiness flags with != acts as exclusive or. Salt "x" with IV "" is
        // true, while both empty or both set is false.
        return info != null && StringUtils.isEmpty(info.getSalt()) != StringUtils.isEmpty(info.getIv());
    }

    /**
     * Whether the error, or one of its causes, is a cloud service refusing the call for lack of
     * permissions.
     */
    public static boolean isInsufficientPermissionException(Throwable throwable) {
        Set<Throwable> seen = new HashSet<>();
        // The seen set stops the walk if a cause chain loops back on itself.
        for (Throwable t = throwable; t != null && seen.add(t); t = t.getCause()) {
            if (t instanceof AwsServiceException) {
                AwsServiceException e = (AwsServiceException) t;
                // Missing error details become "", leaving the status code to decide. The code is
                // lowercased, so "AccessDenied" and "AccessDeniedException" both match.
                String code = e.awsErrorDetails() == null || e.awsErrorDetails().errorCode() == null ? ""
                        : e.awsErrorDetails().errorCode().toLowerCase(Locale.ROOT);
                if (e.statusCode() == 403 || code.contains("accessdenied") || code.contains("unauthorized")) {
                    return true;
                }
            }
        }
        return false;
    }
}
