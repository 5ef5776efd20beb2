/*
 * Encrypts bytes with RSA under a public key read from a PEM resource on the class path. encrypt
 * builds a cipher for the fixed transformation and gets its key from readPublicKey, which reads
 * and parses the resource again on every call. The key must be X.509 SubjectPublicKeyInfo, the
 * form a "BEGIN PUBLIC KEY" block holds.
 */
package com.company.product.services.util.encryption;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * RSA encryption with a public key read from a PEM file ("-----BEGIN PUBLIC KEY-----") on the
 * class path.
 */
public final class RsaUtils {

    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    private RsaUtils() {
    }

    /**
     * The data encrypted with the public key of the PEM resource.
     */
    public static byte[] encrypt(byte[] data, String publicKeyResource) throws GeneralSecurityException, IOException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, readPublicKey(publicKeyResource));
        return cipher.doFinal(data);
    }

    private static PublicKey readPublicKey(String resource) throws GeneralSecurityException, IOException {
        // Class loaders take resource names without a leading slash, so "/keys/a.pem" and
        // "keys/a.pem" find the same resource.
        String path = resource.startsWith("/") ? resource.substring(1) : resource;
        ClassLoader loader = Thread.currentThread().getContextClassLoader() != null
                ? Thread.currentThread().getContextClassLoader() : RsaUtils.class.getClassLoader();
        try (InputStream in = loader.getResourceAsStream(path)) {
            if (in == null) {
                throw new IOException("No public key " + resource);
            }
            String pem = new String(in.readAllBytes(), StandardCharsets.US_ASCII);
            // Removes every dash-delimited header and footer line and all whitespace, leaving only
            // the Base64 body for the decoder.
            String body = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(body)));
        }
    }
}
