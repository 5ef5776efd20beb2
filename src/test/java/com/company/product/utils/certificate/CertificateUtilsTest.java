/*
 * Builds a minimal signed Windows program in a temporary folder and checks that
 * checkDigitalSignature accepts it for the signer named in its self-signed certificate. The
 * program is a 1024-byte PE32 image in which only the PE pointer, the signature and the optional
 * header magic are set. Its digest covers every byte except the checksum field and the security
 * directory entry. That digest is wrapped in SpcIndirectDataContent and signed with CMS. The
 * resulting PKCS#7 blob is appended after the image, behind an 8-byte certificate table header
 * that the security directory entry points to.
 */
package com.company.product.utils.certificate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

class CertificateUtilsTest {

    private static final ASN1ObjectIdentifier SPC_INDIRECT_DATA = new ASN1ObjectIdentifier("1.3.6.1.4.1.311.2.1.4");
    private static final ASN1ObjectIdentifier SPC_PE_IMAGE_DATA = new ASN1ObjectIdentifier("1.3.6.1.4.1.311.2.1.15");

    /**
     * A Windows program signed as Authenticode does it: the signed content is the
     * SpcIndirectDataContent structure itself, holding the digest of the program.
     */
    @Test
    void programSignedByTheNamedSignerIsAccepted(@TempDir Path folder) throws Exception {
        // A 2048-bit RSA key signs both the certificate and the program, so the certificate is
        // self-signed, with issuer and subject both CN=Updater, O=Company.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate());
        X500Name name = new X500Name("CN=Updater, O=Company");
        Date now = new Date();
        // Valid from one day (86400000 ms) before now to one day after, so the check holds
        // whenever the test runs.
        X509CertificateHolder certificate = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(now.getTime() - 86400000L),
                new Date(now.getTime() + 86400000L), name, keys.getPublic()).build(signer);

        byte[] program = new byte[1024];
        // Offsets in the image: the PE header at 0x80 (128), the optional header at 152 after the
        // 4-byte signature and 20-byte file header, the checksum at 216 and the security directory
        // entry at 280.
        int pe = 0x80;
        int optionalHeader = pe + 24;
        int checksum = optionalHeader + 64;
        int securityDirectory = optionalHeader + 128;
        // Offset 0x3C holds the little-endian pointer to the PE header.
        putInt(program, 0x3C, pe);
        program[pe] = 'P';
        program[pe + 1] = 'E';
        // Optional header magic 0x010B, stored little-endian, which marks a PE32 image.
        program[optionalHeader] = 0x0B;
        program[optionalHeader + 1] = 0x01;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // The three ranges are bytes 0 to 216, 220 to 280 and 288 to 1024, skipping the 4-byte
        // checksum and the 8-byte security directory entry. The certificate table appended later
        // lies outside the hash.
        digest.update(program, 0, checksum);
        digest.update(program, checksum + 4, securityDirectory - (checksum + 4));
        digest.update(program, securityDirectory + 8, program.length - (securityDirectory + 8));

        // A sequence naming the PE image data type, followed by a digest info that pairs SHA-256
        // with the digest.
        DERSequence indirectData = new DERSequence(new ASN1Encodable[] {new DERSequence(SPC_PE_IMAGE_DATA),
                new DERSequence(new ASN1Encodable[] {new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE),
                        new DEROctetString(digest.digest())})});
        ByteArrayOutputStream signedBytes = new ByteArrayOutputStream();
        // Only the encodings of the sequence's elements are written, without its outer tag and
        // length, so the signature covers the sequence's contents.
        for (ASN1Encodable element : indirectData) {
            signedBytes.write(element.toASN1Primitive().getEncoded());
        }
        CMSSignedDataGenerator cms = new CMSSignedDataGenerator();
        cms.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build()).build(signer, certificate));
        cms.addCertificate(certificate);
        // Encapsulated signing with content type SPC_INDIRECT_DATA computes the message digest
        // over those content bytes.
        CMSSignedData signed = cms.generate(new CMSProcessableByteArray(SPC_INDIRECT_DATA, signedBytes.toByteArray()), true);
        // The SignedData is rebuilt with the content as the structured sequence instead of an
        // octet string. Its digest algorithms, certificates, CRLs and signer infos are carried
        // over unchanged, so the signature over the element bytes still holds.
        SignedData data = SignedData.getInstance(signed.toASN1Structure().getContent());
        byte[] pkcs7 = new ContentInfo(CMSObjectIdentifiers.signedData, new SignedData(data.getDigestAlgorithms(),
                new ContentInfo(SPC_INDIRECT_DATA, indirectData), data.getCertificates(), data.getCRLs(), data.getSignerInfos())).getEncoded();

        // This entry is written after hashing, and the digest stays valid because these 8 bytes
        // were skipped. It points at offset 1024, just past the image, with a size that includes
        // the 8-byte header.
        putInt(program, securityDirectory, program.length);
        putInt(program, securityDirectory + 4, pkcs7.length + 8);
        byte[] table = new byte[8];
        // Certificate table header: the length again, then revision 0x0200 and type 2, each a
        // little-endian 16-bit value at offsets 4 and 6.
        putInt(table, 0, pkcs7.length + 8);
        table[5] = 2;
        table[6] = 2;
        File file = folder.resolve("updater.exe").toFile();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(program);
        out.write(table);
        out.write(pkcs7);
        Files.write(file.toPath(), out.toByteArray());

        // The expected names match the CN and O of the certificate built above.
        assertDoesNotThrow(() -> CertificateUtils.checkDigitalSignature(file, "Updater", "Company"));
    }

    /**
     * Writes the value little-endian, e.g. 0x80 as the bytes 80 00 00 00.
     */
    private static void putInt(byte[] bytes, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            bytes[offset + i] = (byte) (value >> (8 * i));
        }
    }
}
