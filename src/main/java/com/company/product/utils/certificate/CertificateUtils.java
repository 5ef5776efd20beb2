/*
 * Reads, writes, makes and checks X.509 certificates and private keys; every method is static and
 * no state is shared between calls. Files come in through CertificateFactory for certificates or
 * the Bouncy Castle PEM parser for keys. They go out through toPem and write, or through
 * storeKeyStore for JKS stores. createRootCredential is the only place that makes new key pairs
 * and self-signed certificates, and the create and convert methods wrap its result as PEM files, a
 * keystore, a Certificate or PFX bytes. Server certificates are fetched with a trust manager that
 * records and accepts any chain. checkDigitalSignature parses a Windows program's headers to
 * compare its hash with its Authenticode signature.
 */
package com.company.product.utils.certificate;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500PrivateCredential;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.openssl.PEMDecryptorProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.InputDecryptorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;

/**
 * Certificates and keys: reading and writing them as PEM and in keystores, making self-signed
 * ones, and checking them.
 */
public final class CertificateUtils {

    private static final String KEY_ALGORITHM = "RSA";
    private static final int KEY_SIZE = 2048;
    /**
     * Signs the self-signed certificates. It is also the fallback algorithm in
     * checkPublicAndPrivateKeysMatch for keys that are neither EC nor DSA.
     */
    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";
    /**
     * Ten years of 365 days, with leap days not counted: 10 × 365 × 86,400,000 = 315,360,000,000
     * ms. The leading 10L makes the product a long, since it would overflow an int.
     */
    private static final long VALIDITY_MS = 10L * 365 * 24 * 60 * 60 * 1000;
    /**
     * Used for both the connect timeout and the read timeout in readServerCertificate, 30 seconds
     * each.
     */
    private static final int CONNECT_TIMEOUT_MS = 30_000;

    private CertificateUtils() {
    }

    /* ---------------------------------------------------------------------------------------------
     * Reading
     * ------------------------------------------------------------------------------------------- */

    /**
     * The first certificate of a PEM or DER file.
     */
    public static X509Certificate readCertificate(File file) throws IOException, GeneralSecurityException {
        // The stream is closed on every path. CertificateFactory accepts DER bytes or Base64 PEM
        // text and reads only the first certificate, so any later ones in a chain file are ignored
        // here.
        try (InputStream in = Files.newInputStream(file.toPath())) {
            X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
            if (certificate == null) {
                throw new GeneralSecurityException("No certificate in " + file);
            }
            return certificate;
        }
    }

    /**
     * Unlike readCertificate, returns every certificate in the file, in file order;
     * copyCertificateFileAsPem and createKeyStoreWith rely on this to keep a whole chain.
     */
    private static List<X509Certificate> readCertificates(File file) throws IOException, GeneralSecurityException {
        try (InputStream in = Files.newInputStream(file.toPath())) {
            List<X509Certificate> result = new ArrayList<>();
            for (java.security.cert.Certificate certificate : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
                result.add((X509Certificate) certificate);
            }
            return result;
        }
    }

    public static PrivateKey readPrivateKey(File file, String password) throws IOException, GeneralSecurityException {
        // Passes no isEncrypted array. A null result still tells the caller that the key was
        // encrypted and no password was given.
        return readPrivateKey(file, password, null);
    }

    /**
     * The private key of a PEM file, plain or encrypted (traditional OpenSSL or PKCS#8). An
     * encrypted key without password gives null; isEncrypted[0], when given, tells whether the key
     * was encrypted.
     */
    public static PrivateKey readPrivateKey(File file, String password, Boolean[] isEncrypted) throws IOException, GeneralSecurityException {
        // The whole file is decoded as UTF-8 text before parsing; PEM is ASCII, so its content
        // comes through unchanged.
        String pem = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        return readPrivateKey(new StringReader(pem), password, isEncrypted);
    }

    private static PrivateKey readPrivateKey(Reader reader, String password, Boolean[] isEncrypted) throws IOException, GeneralSecurityException {
        JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
        try (PEMParser parser = new PEMParser(reader)) {
            Object object;
            // Objects are read in file order, and the first private-key object decides the result.
            // Certificates and other PEM blocks before it are skipped, so a file holding a
            // certificate followed by its key still yields the key.
            while ((object = parser.readObject()) != null) {
                if (object instanceof PEMEncryptedKeyPair) {
                    // The flag is set before the password test, so a caller that gets null back
                    // still learns that the key was encrypted.
                    mark(isEncrypted, true);
                    if (password == null) {
                        return null;
                    }
                    // Traditional OpenSSL encryption: the whole key pair is decrypted, and its
                    // private half is kept.
                    PEMDecryptorProvider decryptor = new JcePEMDecryptorProviderBuilder().build(password.toCharArray());
                    return converter.getKeyPair(((PEMEncryptedKeyPair) object).decryptKeyPair(decryptor)).getPrivate();
                }
                if (object instanceof PKCS8EncryptedPrivateKeyInfo) {
                    mark(isEncrypted, true);
                    if (password == null) {
                        return null;
                    }
                    try {
                        // PKCS#8 encryption. Bouncy Castle's checked exceptions, for example from
                        // a wrong password or an unsupported scheme, become
                        // GeneralSecurityException, so callers handle a single type.
                        InputDecryptorProvider decryptor = new JceOpenSSLPKCS8DecryptorProviderBuilder().build(password.toCharArray());
                        return converter.getPrivateKey(((PKCS8EncryptedPrivateKeyInfo) object).decryptPrivateKeyInfo(decryptor));
                    } catch (org.bouncycastle.operator.OperatorCreationException | org.bouncycastle.pkcs.PKCSException e) {
                        throw new GeneralSecurityException(e);
                    }
                }
                // A plain key pair in the traditional format and a plain PKCS#8 key info both mark
                // the key as not encrypted.
                if (object instanceof PEMKeyPair) {
                    mark(isEncrypted, false);
                    return converter.getKeyPair((PEMKeyPair) object).getPrivate();
                }
                if (object instanceof PrivateKeyInfo) {
                    mark(isEncrypted, false);
                    return converter.getPrivateKey((PrivateKeyInfo) object);
                }
            }
        }
        // Reached when the text holds no key at all, including an empty file.
        throw new GeneralSecurityException("No private key found");
    }

    /**
     * Writes only the first slot; a null or empty array is left alone, so callers may leave it
     * out.
     */
    private static void mark(Boolean[] isEncrypted, boolean value) {
        if (isEncrypted != null && isEncrypted.length > 0) {
            isEncrypted[0] = value;
        }
    }

    /**
     * The private key and certificate of a PKCS#12 (PFX) file's first key entry.
     */
    public static Pair<PrivateKey, X509Certificate> getCertificateInfo(byte[] pfx, String password) throws IOException, GeneralSecurityException {
        // A null password becomes an empty one. The same characters open the store and the key, so
        // a PFX whose key has a different password of its own fails in getKey.
        char[] pass = password == null ? new char[0] : password.toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new ByteArrayInputStream(pfx), pass);
        Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            // Only key entries count; trusted-certificate entries are passed over, and the first
            // key entry in the store's alias order wins.
            if (keyStore.isKeyEntry(alias)) {
                // For a key entry, getCertificate gives the first certificate of its chain, which
                // is the one that holds the key's public half.
                return new ImmutablePair<>((PrivateKey) keyStore.getKey(alias, pass), (X509Certificate) keyStore.getCertificate(alias));
            }
        }
        throw new GeneralSecurityException("No key entry in the PFX data");
    }

    /* ---------------------------------------------------------------------------------------------
     * Writing
     * ------------------------------------------------------------------------------------------- */

    public static String toPem(Object object) throws IOException {
        StringWriter writer = new StringWriter();
        // Closing the PEM writer flushes its buffered text into the StringWriter, so the string is
        // taken only after the block ends. The object's type decides the PEM header.
        try (JcaPEMWriter pem = new JcaPEMWriter(writer)) {
            pem.writeObject(object);
        }
        return writer.toString();
    }

    /**
     * Writes the certificate (and its chain) of a PEM or DER file to the target as PEM.
     */
    public static void copyCertificateFileAsPem(File source, File target) throws IOException {
        StringBuilder pem = new StringBuilder();
        try {
            // Each certificate becomes its own PEM block, appended in file order, so a DER
            // certificate or a PEM chain comes out as one PEM text.
            for (X509Certificate certificate : readCertificates(source)) {
                pem.append(toPem(certificate));
            }
        } catch (GeneralSecurityException e) {
            // Certificate parse errors are reported as IOException, keeping this method's single
            // checked type.
            throw new IOException("No valid certificate in " + source, e);
        }
        // PEM is plain ASCII; write creates the target or overwrites it.
        write(target, pem.toString().getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Writes the private key of the PEM file to the target as PEM; an encrypted key stays
     * encrypted with the same password.
     */
    public static void copyPrivateKeyFileAsPem(File source, File target, String password) throws IOException {
        // readPrivateKey sets this to true or false once it finds a key object.
        Boolean[] encrypted = {Boolean.FALSE};
        PrivateKey key;
        try {
            key = readPrivateKey(source, password, encrypted);
        } catch (GeneralSecurityException e) {
            throw new IOException("No valid private key in " + source, e);
        }
        // Null comes back only for an encrypted key given no password.
        if (key == null) {
            throw new IOException("The private key needs a password");
        }
        String pem;
        // An encrypted source is written encrypted again with AES-256-CBC under the same password,
        // in the encrypted PEM form that JcaPEMWriter produces for an encryptor. A PKCS#8
        // encrypted source therefore comes out in that form, not as PKCS#8. A plain source is
        // written plain.
        if (encrypted[0] && password != null) {
            StringWriter writer = new StringWriter();
            try (JcaPEMWriter pemWriter = new JcaPEMWriter(writer)) {
                pemWriter.writeObject(key, new org.bouncycastle.openssl.jcajce.JcePEMEncryptorBuilder("AES-256-CBC").build(password.toCharArray()));
            }
            pem = writer.toString();
        } else {
            pem = toPem(key);
        }
        write(target, pem.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Writes the certificate, given as PEM or DER bytes, to the file.
     */
    public static void generateCertificateFile(byte[] certificate, String path) throws IOException {
        // The bytes are written exactly as given, without parsing, so nothing checks that they
        // hold a certificate.
        write(new File(path), certificate);
    }

    private static void write(File target, byte[] content) throws IOException {
        // The absolute form gives a parent even for a bare name such as cert.pem, whose own
        // getParentFile is null. Missing folders are created; if that fails, the FileOutputStream
        // below throws.
        File parent = target.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        // FileOutputStream truncates an existing file, so its old content is replaced.
        try (OutputStream out = new FileOutputStream(target)) {
            out.write(content);
        }
    }

    /**
     * A JKS keystore at the path with the certificate (followed by the CA chain, when given) and
     * its private key under the alias, protected by the password. Unreadable files or keys fail
     * with an IllegalStateException.
     */
    public static void createKeyStoreWith(String alias, String password, String keystorePath, String certificatePath,
                                          String privateKeyPath, String privateKeyPassword, String caCertificatePath) {
        try {
            // The certificate file may itself hold a chain, and its first certificate leads the
            // array; KeyStore.getCertificate later returns that one for the alias. The CA file's
            // certificates follow after all of it.
            List<X509Certificate> chain = new ArrayList<>(readCertificates(new File(certificatePath)));
            if (caCertificatePath != null) {
                chain.addAll(readCertificates(new File(caCertificatePath)));
            }
            // The key is read with its own password. An encrypted key given no password comes back
            // as null and fails just below.
            PrivateKey key = readPrivateKey(new File(privateKeyPath), privateKeyPassword);
            if (key == null) {
                throw new GeneralSecurityException("The private key needs a password");
            }
            storeKeyStore(alias, password, keystorePath, key, chain.toArray(new X509Certificate[0]));
        } catch (IOException | GeneralSecurityException e) {
            // Every checked failure, missing files included, becomes an unchecked
            // IllegalStateException that names the keystore path.
            throw new IllegalStateException("Cannot create the keystore " + keystorePath, e);
        }
    }

    private static void storeKeyStore(String alias, String password, String keystorePath, PrivateKey key, X509Certificate[] chain)
            throws IOException, GeneralSecurityException {
        // load(null, null) starts an empty store, so any earlier file at the path is replaced, not
        // added to.
        KeyStore keyStore = KeyStore.getInstance("JKS");
        keyStore.load(null, null);
        // The key entry and the whole file use the same password; a null password throws
        // NullPointerException from toCharArray.
        keyStore.setKeyEntry(alias, key, password.toCharArray(), chain);
        File file = new File(keystorePath);
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            keyStore.store(out, password.toCharArray());
        }
    }

    /* ---------------------------------------------------------------------------------------------
     * Making self-signed certificates
     * ------------------------------------------------------------------------------------------- */

    /**
     * A new RSA key and a certificate for it, valid for ten years, signed by the key itself.
     */
    public static X500PrivateCredential createRootCredential(String subject, String issuer, String alias) throws GeneralSecurityException {
        // Each call makes a fresh 2048-bit RSA pair; nothing is cached, so two calls never share a
        // key.
        KeyPairGenerator generator = KeyPairGenerator.getInstance(KEY_ALGORITHM);
        generator.initialize(KEY_SIZE, new SecureRandom());
        KeyPair keyPair = generator.generateKeyPair();
        // Validity starts one day before now, so a peer whose clock runs up to a day behind
        // already accepts the certificate. It ends ten 365-day years later.
        Date notBefore = new Date(System.currentTimeMillis() - 24L * 60 * 60 * 1000);
        Date notAfter = new Date(notBefore.getTime() + VALIDITY_MS);
        try {
            // Subject and issuer are parsed as X.500 names such as "CN=host, O=Org". The
            // certificate is always signed with its own key, but when the two names differ,
            // isSelfSigned still returns false for it. The serial is 64 random bits, a
            // non-negative number below 2^64.
            JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer),
                    new BigInteger(64, new SecureRandom()), notBefore, notAfter, new X500Name(subject), keyPair.getPublic());
            // Critical basic constraints with the CA flag set, so the certificate can sign other
            // certificates.
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
            ContentSigner signer = new JcaContentSignerBuilder(SIGNATURE_ALGORITHM).build(keyPair.getPrivate());
            X509CertificateHolder holder = builder.build(signer);
            X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(holder);
            // The alias travels only in the credential; it is not part of the certificate.
            return new X500PrivateCredential(certificate, keyPair.getPrivate(), alias);
        } catch (org.bouncycastle.operator.OperatorCreationException | IOException e) {
            throw new GeneralSecurityException(e);
        }
    }

    /**
     * The same kind of new key and certificate, repacked as a Certificate, which
     * convertCertificateToPfxByteArray accepts.
     */
    public static Certificate createCertificate(String subject, String issuer, String alias) throws GeneralSecurityException {
        X500PrivateCredential credential = createRootCredential(subject, issuer, alias);
        return new Certificate(credential.getCertificate(), credential.getPrivateKey(), credential.getAlias());
    }

    /**
     * A new self-signed certificate and its key, written as PEM files.
     */
    public static void createDefaultCertificateAndPrivateKey(String subject, String issuer, String certificatePath, String privateKeyPath,
                                                             String alias) throws IOException, GeneralSecurityException {
        X500PrivateCredential credential = createRootCredential(subject, issuer, alias);
        write(new File(certificatePath), toPem(credential.getCertificate()).getBytes(StandardCharsets.US_ASCII));
        // The private key is written to disk unencrypted; readPrivateKey reads it back without a
        // password.
        write(new File(privateKeyPath), toPem(credential.getPrivateKey()).getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * A JKS keystore with a new self-signed certificate and its key under the alias.
     */
    public static void createDefaultKeyStore(String alias, String password, String keystorePath, String subject, String issuer,
                                             String credentialAlias) throws IOException, GeneralSecurityException {
        // credentialAlias stays in the discarded credential, and the keystore entry uses alias.
        // The chain holds only the one self-signed certificate.
        X500PrivateCredential credential = createRootCredential(subject, issuer, credentialAlias);
        storeKeyStore(alias, password, keystorePath, credential.getPrivateKey(), new X509Certificate[]{credential.getCertificate()});
    }

    /**
     * The certificate and its key as PKCS#12 (PFX) bytes protected by the password.
     */
    public static byte[] convertCertificateToPfxByteArray(Certificate certificate, String password) throws IOException, GeneralSecurityException {
        // Store and key share the password, with null meaning empty, so getCertificateInfo given
        // the same password reads the entry back.
        char[] pass = password == null ? new char[0] : password.toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry(certificate.getAlias(), certificate.getPrivateKey(), pass, new X509Certificate[]{certificate.getCertificate()});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        keyStore.store(out, pass);
        return out.toByteArray();
    }

    /* ---------------------------------------------------------------------------------------------
     * Checks and descriptions
     * ------------------------------------------------------------------------------------------- */

    /**
     * Whether the private key belongs to the public key: a signature made with the one verifies
     * with the other.
     */
    public static boolean checkPublicAndPrivateKeysMatch(PublicKey publicKey, PrivateKey privateKey) throws GeneralSecurityException {
        // Keys of different algorithms, or a missing key, give false without any signing.
        if (publicKey == null || privateKey == null || !publicKey.getAlgorithm().equals(privateKey.getAlgorithm())) {
            return false;
        }
        // EC keys sign with SHA256withECDSA and DSA keys with SHA256withDSA; any other algorithm,
        // RSA included, uses SHA256withRSA.
        String algorithm = "EC".equals(publicKey.getAlgorithm()) ? "SHA256withECDSA"
                : "DSA".equals(publicKey.getAlgorithm()) ? "SHA256withDSA" : SIGNATURE_ALGORITHM;
        // Each call signs 64 fresh random bytes with the private key and verifies them with the
        // public key; only a matching pair verifies.
        byte[] data = new byte[64];
        new SecureRandom().nextBytes(data);
        Signature signer = Signature.getInstance(algorithm);
        signer.initSign(privateKey);
        signer.update(data);
        byte[] signature = signer.sign();
        Signature verifier = Signature.getInstance(algorithm);
        verifier.initVerify(publicKey);
        verifier.update(data);
        return verifier.verify(signature);
    }

    /**
     * Whether the certificate is signed by its own key.
     */
    public static boolean isSelfSigned(X509Certificate certificate) {
        // The names are compared first, so a certificate issued under a different name is rejected
        // without any signature check.
        if (certificate == null || !certificate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
            return false;
        }
        try {
            // verify throws on a bad signature or an unusable key, and every such
            // GeneralSecurityException maps to false.
            certificate.verify(certificate.getPublicKey());
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    public static boolean isSelfSignedCertificate(X509Certificate certificate) {
        // Gives the same result as isSelfSigned.
        return isSelfSigned(certificate);
    }

    /**
     * The SHA-1 fingerprint of the certificate as upper-case hex pairs separated by colons.
     */
    public static String getFingerPrint(X509Certificate certificate) throws GeneralSecurityException {
        // SHA-1 over the DER-encoded certificate gives 20 bytes, so the text has 20 hex pairs and
        // 19 colons, 59 characters in all.
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded());
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < digest.length; i++) {
            // %02X keeps leading zeros, so the byte 0x0A prints as 0A, not A; no colon goes before
            // the first pair.
            text.append(i == 0 ? "" : ":").append(String.format("%02X", digest[i]));
        }
        return text.toString();
    }

    /**
     * The pin of the certificate's public key: the Base64 SHA-256 hash of its encoded form.
     */
    public static String getPinnedKey(X509Certificate certificate) {
        try {
            // Hashes the public key in the encoded form that getEncoded returns. SHA-256 gives 32
            // bytes, which Base64 turns into 44 characters ending in one "=". Since only the key
            // is hashed, a certificate reissued with the same key keeps the same pin.
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(certificate.getPublicKey().getEncoded()));
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is required on every Java platform, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The subject, issuer and validity of the certificate file and, when given, of the
     * intermediate one, for the logs. Unreadable files are described as such.
     */
    public static String certInfo(File certificate, File intermediate) {
        // Gives text such as "subject=CN=a, issuer=CN=b, valid ... to ...; intermediate:
        // unreadable certificate x.pem (...)".
        StringBuilder info = new StringBuilder(describe(certificate));
        if (intermediate != null) {
            info.append("; intermediate: ").append(describe(intermediate));
        }
        return info.toString();
    }

    private static String describe(File file) {
        if (file == null) {
            return "none";
        }
        try {
            X509Certificate certificate = readCertificate(file);
            return "subject=" + certificate.getSubjectX500Principal() + ", issuer=" + certificate.getIssuerX500Principal()
                    + ", valid " + certificate.getNotBefore() + " to " + certificate.getNotAfter();
        } catch (Exception e) {
            // Any exception, runtime ones included, becomes text, so describing a broken file
            // never stops the caller's logging.
            return "unreadable certificate " + file.getName() + " (" + e.getMessage() + ")";
        }
    }

    /* ---------------------------------------------------------------------------------------------
     * Servers
     * ------------------------------------------------------------------------------------------- */

    /**
     * The certificate that the HTTPS server at the endpoint shows, whether the platform trusts it
     * or not; null when the server shows none.
     */
    public static X509Certificate getCertificate(String endpoint) throws CertificateException {
        try {
            // IO and security failures are reported as CertificateException naming the endpoint.
            return readServerCertificate(endpoint);
        } catch (IOException | GeneralSecurityException e) {
            throw new CertificateException("Cannot read the certificate of " + endpoint, e);
        }
    }

    private static X509Certificate readServerCertificate(String endpoint) throws IOException, GeneralSecurityException {
        // A one-slot array lets the anonymous trust manager hand the chain back, since a captured
        // local variable must be effectively final.
        X509Certificate[][] seen = new X509Certificate[1][];
        TrustManager recorder = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
                /* not a server */
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
                // Records the chain and returns without throwing, so the handshake goes on
                // whatever the chain is; the certificate is only read here.
                seen[0] = chain;
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        // No key managers are given, so no client certificate is offered. The recording manager is
        // used only by this context's socket factory, not by the JVM default.
        context.init(null, new TrustManager[]{recorder}, new SecureRandom());
        URL url = new URL(endpoint.contains("://") ? endpoint : "https://" + endpoint);
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setSSLSocketFactory(context.getSocketFactory());
        // Accepts any host name, so a certificate issued for a different name is still captured.
        connection.setHostnameVerifier((host, session) -> true);
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(CONNECT_TIMEOUT_MS);
        try {
            // connect performs the TLS handshake, which calls checkServerTrusted; no request is
            // sent. disconnect in the finally block closes the connection even when the handshake
            // fails.
            connection.connect();
        } finally {
            connection.disconnect();
        }
        // The first certificate of the chain is the server's own; an empty or unrecorded chain
        // gives null.
        return seen[0] == null || seen[0].length == 0 ? null : seen[0][0];
    }

    /**
     * Adds the certificate that the HTTPS server at the endpoint shows to the trust store that
     * this JVM uses by default (javax.net.ssl.trustStore, else the JRE's cacerts), so that later
     * connections to it are trusted.
     */
    public static void installClientCertificate(String endpoint) throws CertificateException {
        // Fails with CertificateException when the server can't be reached or read.
        X509Certificate certificate = getCertificate(endpoint);
        if (certificate == null) {
            throw new CertificateException("The server at " + endpoint + " shows no certificate");
        }
        try {
            addToTrustStore(certificate);
        } catch (IOException | GeneralSecurityException e) {
            throw new CertificateException("Cannot trust the certificate of " + endpoint, e);
        }
    }

    private static void addToTrustStore(X509Certificate certificate) throws IOException, GeneralSecurityException {
        // Without the property, the path is <java.home>/lib/security/cacerts, the same file the
        // JVM default trust manager reads.
        String path = System.getProperty("javax.net.ssl.trustStore");
        if (path == null) {
            path = System.getProperty("java.home") + File.separator + "lib" + File.separator + "security" + File.separator + "cacerts";
        }
        // Without the property, the JDK's well-known default trust-store password is used.
        String password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit");
        // The store type comes from KeyStore.getDefaultType and has to match the existing file's
        // format for load to succeed.
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        File file = new File(path);
        // A missing file starts as an empty store, and the write below creates the file.
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                trustStore.load(in, password.toCharArray());
            }
        } else {
            trustStore.load(null, null);
        }
        // The alias is the fingerprint without colons, in lower case. The same certificate
        // therefore always lands on the same alias, and installing it twice replaces the entry
        // instead of adding another.
        trustStore.setCertificateEntry("endpoint-" + getFingerPrint(certificate).replace(":", "").toLowerCase(), certificate);
        // The whole store is rewritten in place, other entries included.
        try (OutputStream out = new FileOutputStream(file)) {
            trustStore.store(out, password.toCharArray());
        }
    }

    /* ---------------------------------------------------------------------------------------------
     * Signed programs
     * ------------------------------------------------------------------------------------------- */

    /**
     * Checks the Authenticode signature of a Windows program: the signature must be intact, the
     * program's content must hash to the signed value, and the signer certificate must name the
     * common name and organization.
     *
     * @throws GeneralSecurityException when any of that does not hold
     */
    public static void checkDigitalSignature(File file, String commonName, String organization) throws IOException, GeneralSecurityException {
        // The whole program is read into memory, both for header parsing and for hashing.
        byte[] content = Files.readAllBytes(file.toPath());
        // The little-endian int at 0x3C is taken as the offset of the "PE" mark. readInt returns
        // -1 for a file that is too short, and the <= 0 check rejects that.
        int peOffset = readInt(content, 0x3C);
        if (peOffset <= 0 || peOffset + 24 > content.length || content[peOffset] != 'P' || content[peOffset + 1] != 'E') {
            throw new GeneralSecurityException("Not a Windows program: " + file);
        }
        // The optional header is taken to start 24 bytes after the mark.
        int optionalHeader = peOffset + 24;
        // A little-endian 16-bit magic word.
        int magic = (content[optionalHeader] & 0xFF) | (content[optionalHeader + 1] & 0xFF) << 8;
        // The 4-byte checksum field sits 64 bytes into the optional header and is left out of the
        // hash.
        int checksumOffset = optionalHeader + 64;
        // The security directory entry, 8 bytes holding an offset and a size, is 128 bytes in, or
        // 144 bytes in when the magic is 0x20B.
        int securityDirectory = optionalHeader + (magic == 0x20B ? 144 : 128);
        int certificateTableOffset = readInt(content, securityDirectory);
        int certificateTableSize = readInt(content, securityDirectory + 4);
        // The table must lie wholly inside the file and hold more than its 8-byte entry header; a
        // readInt failure (-1) also ends up here.
        if (certificateTableOffset <= 0 || certificateTableSize <= 8 || certificateTableOffset + certificateTableSize > content.length) {
            throw new GeneralSecurityException("The program is not signed: " + file);
        }
        // The first entry's length counts its own 8-byte header, so the PKCS#7 data is length - 8
        // bytes long and starts 8 bytes in.
        int length = readInt(content, certificateTableOffset);
        byte[] pkcs7 = new byte[length - 8];
        System.arraycopy(content, certificateTableOffset + 8, pkcs7, 0, pkcs7.length);
        try {
            CMSSignedData signed = new CMSSignedData(pkcs7);
            // Only the first signer is checked; any further signers are ignored.
            SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
            @SuppressWarnings("unchecked")
            Collection<X509CertificateHolder> matches = signed.getCertificates().getMatches(signer.getSID());
            if (matches.isEmpty()) {
                throw new GeneralSecurityException("The signer certificate is missing");
            }
            X509CertificateHolder signerCertificate = matches.iterator().next();
            // Verifies the signer's signature with the key of that certificate.
            if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(signerCertificate))) {
                throw new GeneralSecurityException("The signature is not valid");
            }
            X500Name subject = signerCertificate.getSubject();
            // A null commonName or organization skips that part of the name check, so passing both
            // as null accepts any signer.
            if (!matches(subject, BCStyle.CN, commonName) || !matches(subject, BCStyle.O, organization)) {
                throw new GeneralSecurityException("The program is signed by " + subject);
            }
            // The digest that the signature holds for the program; it is compared below with a
            // digest computed over the file.
            byte[] signedDigest = indirectDigest(signed);
            // Turns Bouncy Castle names into JCA names: SHA256 becomes SHA-256 and SHA1 becomes
            // SHA-1. A name that already has a dash first turns into SHA--256, and the second
            // replace restores SHA-256.
            String digestAlgorithm = new org.bouncycastle.operator.DefaultAlgorithmNameFinder()
                    .getAlgorithmName(signer.getDigestAlgorithmID()).replace("SHA", "SHA-").replace("--", "-");
            MessageDigest digest = MessageDigest.getInstance(digestAlgorithm);
            // Four ranges are hashed: from the start to the checksum field, from after the
            // checksum to the directory entry, from after the 8-byte entry to the certificate
            // table, and everything after the table. Adding the signature therefore doesn't change
            // the hash.
            digest.update(content, 0, checksumOffset);
            digest.update(content, checksumOffset + 4, securityDirectory - (checksumOffset + 4));
            digest.update(content, securityDirectory + 8, certificateTableOffset - (securityDirectory + 8));
            digest.update(content, certificateTableOffset + certificateTableSize, content.length - (certificateTableOffset + certificateTableSize));
            // MessageDigest.isEqual compares all bytes, so a changed byte anywhere outside the
            // skipped fields fails here.
            if (!MessageDigest.isEqual(signedDigest, digest.digest())) {
                throw new GeneralSecurityException("The program was changed after it was signed");
            }
        } catch (org.bouncycastle.cms.CMSException | org.bouncycastle.operator.OperatorCreationException e) {
            // CMS parsing errors and errors building the verifier are rethrown as
            // GeneralSecurityException.
            throw new GeneralSecurityException(e);
        }
    }

    /**
     * Any RDN of the given attribute type may match, compared exactly and case-sensitively with
     * its string value; a null expected value always matches.
     */
    private static boolean matches(X500Name name, org.bouncycastle.asn1.ASN1ObjectIdentifier attribute, String expected) {
        if (expected == null) {
            return true;
        }
        for (RDN rdn : name.getRDNs(attribute)) {
            if (expected.equals(IETFUtils.valueToString(rdn.getFirst().getValue()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The digest of the program that the SpcIndirectDataContent of the signature holds.
     */
    private static byte[] indirectDigest(CMSSignedData signed) throws IOException, GeneralSecurityException {
        // Depending on how it was parsed, the signed content may come back as raw bytes or as an
        // ASN.1 object. The latter is re-encoded so that both take the same path.
        Object content = signed.getSignedContent() == null ? null : signed.getSignedContent().getContent();
        if (content instanceof ASN1Encodable) {
            content = ((ASN1Encodable) content).toASN1Primitive().getEncoded();
        }
        if (!(content instanceof byte[])) {
            throw new GeneralSecurityException("The signature holds no program digest");
        }
        try (ASN1InputStream in = new ASN1InputStream((byte[]) content)) {
            ASN1Primitive primitive = in.readObject();
            // The content is read as a sequence whose second element is an inner sequence holding
            // a digest algorithm and a digest. The second element of that inner sequence is the
            // octet string with the program digest.
            ASN1Sequence indirectData = ASN1Sequence.getInstance(primitive);
            ASN1Sequence digestInfo = ASN1Sequence.getInstance(indirectData.getObjectAt(1));
            return ASN1OctetString.getInstance(digestInfo.getObjectAt(1)).getOctets();
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("Unreadable program digest", e);
        }
    }

    private static int readInt(byte[] bytes, int offset) {
        // Out-of-range reads return -1 instead of throwing, and the header checks above reject
        // that value.
        if (offset < 0 || offset + 4 > bytes.length) {
            return -1;
        }
        // Reads little-endian: the bytes 80 00 00 00 give 128. A set top bit in the last byte
        // gives a negative int.
        return (bytes[offset] & 0xFF) | (bytes[offset + 1] & 0xFF) << 8 | (bytes[offset + 2] & 0xFF) << 16 | (bytes[offset + 3] & 0xFF) << 24;
    }
}
