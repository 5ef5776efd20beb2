/*
 * Checks the signature on signed bytes and returns the content only when the signature verifies.
 * extractBytes reads the length prefix and checks it against the array before splitting the bytes
 * into content and signature. It then runs a SHA256withRSA verifier over the content. Every
 * failure gives the same (false, null) answer, whether from malformed input or a verifier
 * exception, so callers never receive content that did not verify.
 */
package com.company.product.api.licensing;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Arrays;

/**
 * Reads content that the vendor signed, such as a license file. Signed bytes hold the content
 * and its signature: a 4-byte big-endian content length, the content, then the signature of the
 * content (SHA-256 with RSA) made with the vendor's private key. The content is given out only
 * together with the answer whether that signature verifies with the vendor's public key.
 */
public final class SigningUtils {

    /**
     * Name passed to Signature.getInstance; content signed with any other algorithm does not
     * verify.
     */
    public static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

    private static final int LENGTH_BYTES = 4;

    private SigningUtils() {
    }

    /**
     * Splits signed bytes into their content and checks the signature with the public key. The
     * result is (true, content) when the signature verifies, and (false, null) when it does not,
     * when the bytes are not in the signed form, or when there is no key.
     */
    public static Pair<Boolean, byte[]> extractBytes(byte[] signedBytes, PublicKey publicKey) {
        // At least one byte beyond the prefix is required, since four bytes or fewer cannot hold
        // both a length and a signature.
        if (signedBytes == null || publicKey == null || signedBytes.length <= LENGTH_BYTES) {
            return new ImmutablePair<>(false, null);
        }
        // ByteBuffer reads big-endian by default, so the prefix bytes 00 00 00 05 give a content
        // length of 5.
        int contentLength = ByteBuffer.wrap(signedBytes, 0, LENGTH_BYTES).getInt();
        // Rejects negative lengths and lengths running past the end; either would otherwise make
        // copyOfRange throw or pad the content with zeros.
        if (contentLength < 0 || contentLength > signedBytes.length - LENGTH_BYTES) {
            return new ImmutablePair<>(false, null);
        }
        byte[] content = Arrays.copyOfRange(signedBytes, LENGTH_BYTES, LENGTH_BYTES + contentLength);
        // Everything after the content is the signature: a 20-byte input with length 5 gives
        // content bytes 4 to 8 and an 11-byte signature.
        byte[] signature = Arrays.copyOfRange(signedBytes, LENGTH_BYTES + contentLength, signedBytes.length);
        if (signature.length == 0) {
            return new ImmutablePair<>(false, null);
        }
        try {
            // A new Signature is built on every call, because a Signature object carries
            // verification state and is not meant to be shared between threads.
            Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
            verifier.initVerify(publicKey);
            verifier.update(content);
            if (verifier.verify(signature)) {
                return new ImmutablePair<>(true, content);
            }
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // A key of another kind or a malformed signature does not verify.
        }
        return new ImmutablePair<>(false, null);
    }
}
