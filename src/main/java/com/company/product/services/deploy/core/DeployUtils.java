/*
 * Gathers stateless helpers for deployment. They convert keys to and from hex, and create and read
 * the 48-byte id-and-key file: 16 random id bytes followed by a 32-byte pre-shared key. They also
 * build a self-signed RSA certificate with its SHA-256 fingerprint, and classify transporter
 * versions and deployment errors. All randomness comes from one shared SecureRandom.
 */
package com.company.product.services.deploy.core;

import com.company.product.services.deploy.core.call.CertificatePair;
import com.company.product.services.deploy.ssh.exception.UserNotAllowException;

import java.io.StringWriter;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Helpers of deployment: hex coding of keys, the id-and-key file of a service, its self-signed
 * certificate, and telling transporter builds apart by their version.
 */
public final class DeployUtils {

    /** Bytes of the service id at the start of the id-and-key file. */
    public static final int ID_LENGTH = 16;
    /** Bytes of the pre-shared key that follows the id. */
    public static final int KEY_LENGTH = 32;

    /**
     * One SecureRandom is shared by key, id, serial-number and key-pair generation.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Certificates are valid for ten years from the moment they are created.
     */
    private static final long CERTIFICATE_DAYS = 3650;

    private DeployUtils() {
    }

    public static String encodeHex(byte[] bytes) {
        // Null passes through as null, and the hex produced by Commons Codec is lowercase.
        return bytes == null ? null : Hex.encodeHexString(bytes);
    }

    public static byte[] decodeHex(String hex) {
        if (hex == null) {
            return null;
        }
        try {
            // A string of odd length or one with a non-hex character raises a DecoderException,
            // which is rethrown unchecked as IllegalArgumentException. For example, "0a1b" decodes
            // to the two bytes 0x0a and 0x1b.
            return Hex.decodeHex(hex);
        } catch (DecoderException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * A new id-and-key file: a random id followed by a random pre-shared key.
     */
    public static byte[] generateIdAndKey() {
        // The result is 16 + 32 = 48 bytes, all random, with no separator between the id and the
        // key.
        byte[] idAndKey = new byte[ID_LENGTH + KEY_LENGTH];
        RANDOM.nextBytes(idAndKey);
        return idAndKey;
    }

    /**
     * The pre-shared key of an id-and-key file.
     */
    public static byte[] extractKey(byte[] idAndKey) {
        // A null array or one shorter than 48 bytes is rejected. A longer array is accepted, and
        // any bytes after the 48th are ignored.
        if (idAndKey == null || idAndKey.length < ID_LENGTH + KEY_LENGTH) {
            throw new IllegalArgumentException("Not an id-and-key file"); //no_translate
        }
        // Copies bytes 16 through 47, so the returned key is a separate array of 32 bytes.
        return Arrays.copyOfRange(idAndKey, ID_LENGTH, ID_LENGTH + KEY_LENGTH);
    }

    /**
     * A self-signed certificate for a service: the PEM of the certificate followed by its private
     * key, and the SHA-256 fingerprint of the certificate.
     */
    public static CertificatePair generateCertificate(String commonName, String organization) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA"); //no_translate
        // The key pair is 2048-bit RSA.
        generator.initialize(2048, RANDOM);
        KeyPair keyPair = generator.generateKeyPair();
        X500Name subject = new X500Name("CN=" + commonName + ", O=" + organization); //no_translate
        // The start of validity is set one day back, so hosts whose clocks lag do not yet treat
        // the certificate as invalid.
        Date notBefore = new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1));
        Date notAfter = new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(CERTIFICATE_DAYS));
        // The issuer equals the subject, which makes the certificate self-signed. The serial is a
        // random non-negative 64-bit number, and signing uses SHA256withRSA with the new private
        // key.
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                new JcaX509v3CertificateBuilder(subject, new BigInteger(64, RANDOM), notBefore, notAfter, subject,
                        keyPair.getPublic())
                        .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate()))); //no_translate
        StringWriter pem = new StringWriter();
        // Closing the PEM writer flushes it before the StringWriter is read. The certificate block
        // comes first and the private key second.
        try (JcaPEMWriter writer = new JcaPEMWriter(pem)) {
            writer.writeObject(certificate);
            writer.writeObject(keyPair.getPrivate());
        }
        // The fingerprint is the SHA-256 digest of the certificate's DER encoding, returned as raw
        // bytes.
        byte[] fingerprint = MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded()); //no_translate
        return new CertificatePair(pem.toString(), fingerprint);
    }

    /**
     * Whether a transporter version names the NAS build (the build's name follows the number
     * after a dash).
     */
    public static boolean isNasTransporter(String version) {
        // The check is a substring match on the lowercased part after the first dash. For example,
        // "5.1-NAS" gives "nas" and true, while "5.1" has no dash, gives an empty flavour and
        // returns false.
        return flavourOf(version).contains("nas"); //no_translate
    }

    /**
     * Whether a transporter version names the build for physical machines.
     */
    public static boolean isPhysicalTransporter(String version) {
        return flavourOf(version).contains("physical"); //no_translate
    }

    /**
     * Returns the text after the first dash in lowercase. A null version, or one without a dash,
     * yields an empty string, so callers never receive null.
     */
    private static String flavourOf(String version) {
        if (version == null) {
            return "";
        }
        int dash = version.indexOf('-');
        return dash < 0 ? "" : version.substring(dash + 1).toLowerCase(Locale.ROOT);
    }

    /**
     * Whether the deployment failed because the user may not do it on the host.
     */
    public static boolean isAccessDeniedException(Throwable t) {
        if (t instanceof UserNotAllowException) {
            return true;
        }
        // A deployment exception counts only when its message contains "access denied" in any
        // letter case. A UserNotAllowException always counts, and any other throwable, including
        // null, never does.
        return t instanceof PackageDeploymentServiceException && t.getMessage() != null
                && t.getMessage().toLowerCase(Locale.ROOT).contains("access denied"); //no_translate
    }
}
