/*
 * Generates and checks second-factor codes. Authenticator codes are recomputed from the stored
 * Base32 secret for the current 30 second step, and generateQrCode creates that secret together
 * with its otpauth pairing address. Mail codes live in a map shared by the whole process, keyed by
 * the trimmed, lower-cased address, with one code per address. Each check removes a matching code
 * and purges every code older than thirty minutes.
 */
package com.company.product.services.authentication.core.utils;

import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base32;

/**
 * The codes of the second sign-in factor: the time-based codes of an authenticator app (RFC 6238,
 * HMAC-SHA1, six digits, 30 second steps, the secret in Base32), the pairing of such an app, and
 * the one-time codes sent by mail.
 */
public final class TwofaUtils {

    public static final String SECRET_KEY = "secretKey";
    public static final String QR_CODE = "qrCode";

    private static final int CODE_DIGITS = 6;
    private static final long TIME_STEP_SECONDS = 30;
    private static final int SECRET_BYTES = 20;

    /**
     * Mail codes live at most this long, whatever a check allows.
     */
    private static final long MAIL_CODE_MAX_AGE_MS = 30 * 60_000L;

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Shared by all threads and held only in memory, so codes do not survive a restart.
     */
    private static final Map<String, MailCode> MAIL_CODES = new ConcurrentHashMap<>();

    private static final class MailCode {
        private final String code;
        private final long created;

        private MailCode(String code, long created) {
            this.code = code;
            this.created = created;
        }
    }

    private TwofaUtils() {
    }

    /**
     * The authenticator code of the current time step for the Base32 secret.
     */
    public static String getTotpCode(String secretKey) throws GeneralSecurityException {
        // The step number is whole seconds since the epoch divided by 30; for example, 59 seconds
        // gives step 1 and 60 seconds gives step 2.
        return getTotpCode(secretKey, System.currentTimeMillis() / 1000 / TIME_STEP_SECONDS);
    }

    static String getTotpCode(String secretKey, long timeStep) throws GeneralSecurityException {
        // Spaces are dropped and letters upper-cased before decoding, so a secret typed as "abcd
        // efgh" decodes like "ABCDEFGH".
        byte[] key = new Base32().decode(secretKey.replace(" ", "").toUpperCase(Locale.ROOT));
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        // The step is fed to the MAC as an 8-byte big-endian counter.
        byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(timeStep).array());

        // The low four bits of the last byte pick a start offset from 0 to 15; with a 20-byte
        // SHA-1 result, offset + 3 is at most 18 and always in range.
        int offset = hash[hash.length - 1] & 0x0f;
        // The top bit is masked off so the 31-bit value is never negative.
        int binary = ((hash[offset] & 0x7f) << 24)
                | ((hash[offset + 1] & 0xff) << 16)
                | ((hash[offset + 2] & 0xff) << 8)
                | (hash[offset + 3] & 0xff);
        // The remainder modulo 1,000,000 keeps six digits, and the format pads leading zeros, so
        // 42 becomes "000042".
        int code = binary % (int) Math.pow(10, CODE_DIGITS);
        return String.format("%0" + CODE_DIGITS + "d", code);
    }

    /**
     * A new secret for an authenticator app and the otpauth address that pairs the app with it
     * (the content of the pairing QR code), labelled with the name and the mail address.
     */
    public static HashMap<String, String> generateQrCode(String email, String name) {
        byte[] secret = new byte[SECRET_BYTES];
        RANDOM.nextBytes(secret);
        // 20 random bytes encode to exactly 32 Base32 characters; the replace only strips any '='
        // padding.
        String secretKey = new Base32().encodeToString(secret).replace("=", "");

        String issuer = name == null || name.isEmpty() ? "" : name;
        // Without a name, the label is just the address and no issuer parameter is added.
        String label = issuer.isEmpty() ? email : issuer + ":" + email;
        String uri = "otpauth://totp/" + encode(label) + "?secret=" + secretKey
                + (issuer.isEmpty() ? "" : "&issuer=" + encode(issuer))
                + "&digits=" + CODE_DIGITS + "&period=" + TIME_STEP_SECONDS;

        HashMap<String, String> result = new HashMap<>();
        result.put(SECRET_KEY, secretKey);
        result.put(QR_CODE, uri);
        return result;
    }

    /**
     * A new six digit code for the mail address; it replaces the address' earlier code.
     */
    public static String generatePassCodeForEmail(String emailAddress) {
        // A bound of 1,000,000 gives 0 to 999999, padded to six digits.
        String code = String.format("%0" + CODE_DIGITS + "d", RANDOM.nextInt((int) Math.pow(10, CODE_DIGITS)));
        // Overwrites the address's earlier code, so only the latest mail code can pass.
        MAIL_CODES.put(key(emailAddress), new MailCode(code, System.currentTimeMillis()));
        return code;
    }

    /**
     * Whether the code is the one last sent to the address and is younger than the given age. A
     * code that passes is used up.
     */
    public static boolean checkPassCodeFromEmail(String passCode, String emailAddress, long maxAgeMs) {
        long now = System.currentTimeMillis();
        // Old entries are purged on every check, whatever maxAgeMs the caller passes, so no code
        // lasts past thirty minutes.
        forgetOldCodes(now);
        if (passCode == null || emailAddress == null) {
            return false;
        }
        MailCode mailCode = MAIL_CODES.get(key(emailAddress));
        // A missing or too old code fails, and the given code is compared only after trimming.
        if (mailCode == null || now - mailCode.created > maxAgeMs || !mailCode.code.equals(passCode.trim())) {
            return false;
        }
        // The two-argument remove deletes the entry only if it still holds this same code, so a
        // newer code generated in the meantime survives.
        MAIL_CODES.remove(key(emailAddress), mailCode);
        return true;
    }

    private static void forgetOldCodes(long now) {
        for (Iterator<MailCode> it = MAIL_CODES.values().iterator(); it.hasNext(); ) {
            if (now - it.next().created > MAIL_CODE_MAX_AGE_MS) {
                it.remove();
            }
        }
    }

    private static String key(String emailAddress) {
        // Addresses that differ only in case or surrounding spaces share one entry.
        return emailAddress.trim().toLowerCase(Locale.ROOT);
    }

    private static String encode(String text) {
        try {
            // URLEncoder writes spaces as '+', so they are replaced by %20 for the otpauth
            // address.
            return URLEncoder.encode(text, StandardCharsets.UTF_8.name()).replace("+", "%20");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
