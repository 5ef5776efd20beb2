/*
 * Immutable result of a deployment: a RESULT value plus an optional raw key and certificate
 * fingerprint. It offers a hex view of the key, and its toString logs only the result and the
 * fingerprint.
 */
package com.company.product.services.transporter.core.integration.call;

import com.company.product.services.core.annotations.N;

import org.apache.commons.codec.binary.Hex;

/**
 * How deploying a transporter ended: deployed now or found already there, with the pre-shared
 * key the director uses with it and the fingerprint of its certificate, when known.
 */
public class DeployTransporterResponse {

    public enum RESULT {
        DEPLOYED,
        ALREADY_EXIST
    }

    private final RESULT result;
    private final byte[] key;
    private final String fingerprint;

    public DeployTransporterResponse(RESULT result, @N byte[] key, @N String fingerprint) {
        this.result = result;
        this.key = key;
        this.fingerprint = fingerprint;
    }

    public RESULT getResult() {
        return result;
    }

    /**
     * Returns the stored array itself, not a copy, so changes the caller makes reach this
     * response.
     */
    public byte[] getKey() {
        return key;
    }

    /**
     * The key as hex, or null.
     */
    public String getKeyAsString() {
        // For example, the bytes 0x0A and 0xFF give the lowercase string 0aff.
        return key == null ? null : Hex.encodeHexString(key);
    }

    public String getFingerprint() {
        return fingerprint;
    }

    /**
     * Leaves the key out.
     */
    @Override
    public String toString() {
        return "DeployTransporterResponse{result=" + result + ", fingerprint=" + fingerprint + '}';
    }
}
