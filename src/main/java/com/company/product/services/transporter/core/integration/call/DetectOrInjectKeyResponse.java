/*
 * Immutable pair of a RESULT and the key; unlike the deploy and upgrade responses, the key is
 * already held as a hex string rather than as bytes.
 */
package com.company.product.services.transporter.core.integration.call;

import com.company.product.services.core.annotations.N;

/**
 * Whether a transporter had a pre-shared key, or was given one now; the key as hex.
 */
public class DetectOrInjectKeyResponse {

    public enum RESULT {
        INJECTED,
        ALREADY_EXIST,
        NOT_EXIST
    }

    private final RESULT result;
    private final String key;

    public DetectOrInjectKeyResponse(RESULT result, @N String key) {
        this.result = result;
        this.key = key;
    }

    public RESULT getResult() {
        return result;
    }

    /**
     * Returns the text as given to the constructor, with no conversion.
     */
    public String getKey() {
        return key;
    }

    /**
     * Leaves the key out.
     */
    @Override
    public String toString() {
        return "DetectOrInjectKeyResponse{result=" + result + '}';
    }
}
