/*
 * Keeps per-thread state for the router: the CallMetadata of the call in progress and a nonce made
 * on demand. Both are ThreadLocals, so each request thread sees only its own, and each value lives
 * until it is set to null, removed or cleared.
 */
package com.company.product.direct.server.controller;

import java.security.SecureRandom;
import java.util.Base64;

/**
 * The call that the current thread serves, and the nonce of the page it renders.
 */
public final class CallContext {

    private static final ThreadLocal<CallMetadata> CALL_METADATA = new ThreadLocal<>();
    private static final ThreadLocal<String> NONCE = new ThreadLocal<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    private CallContext() {
    }

    public static CallMetadata getCallMetadata() {
        return CALL_METADATA.get();
    }

    public static void setCallMetadata(CallMetadata callMetadata) {
        // Null removes the entry instead of storing null, so the thread holds no reference to the
        // call.
        if (callMetadata == null) {
            CALL_METADATA.remove();
        } else {
            CALL_METADATA.set(callMetadata);
        }
    }

    /**
     * Drops both values at once, so nothing of this thread's call remains.
     */
    public static void clear() {
        CALL_METADATA.remove();
        NONCE.remove();
    }

    /**
     * The nonce that the inline scripts of the page being rendered carry; made at the first ask.
     */
    public static String getNonce() {
        String nonce = NONCE.get();
        if (nonce == null) {
            // 16 random bytes give a 24-character Base64 text that ends in two = of padding.
            byte[] bytes = new byte[16];
            RANDOM.nextBytes(bytes);
            nonce = Base64.getEncoder().encodeToString(bytes);
            NONCE.set(nonce);
        }
        return nonce;
    }

    /**
     * The nonce, which the thread then forgets, so the next page gets another.
     */
    public static String getNonceAndClear() {
        // Makes a nonce first if the thread has none.
        String nonce = getNonce();
        NONCE.remove();
        return nonce;
    }
}
