/*
 * Immutable result of an upgrade with an optional raw key; the key is exposed as bytes or as hex,
 * and toString never prints it.
 */
package com.company.product.services.transporter.core.integration.call;

import com.company.product.services.core.annotations.N;

import org.apache.commons.codec.binary.Hex;

/**
 * How upgrading a transporter ended: upgraded, or skipped when it needed none; the pre-shared key
 * it uses afterwards, when known.
 */
public class UpgradeTransporterResponse {

    public enum RESULT {
        SUCCEEDED,
        SKIPPED
    }

    private final RESULT result;
    private final byte[] key;

    /**
     * No key known: the same as passing null, so getKeyAsString then returns null.
     */
    public UpgradeTransporterResponse(RESULT result) {
        this(result, null);
    }

    public UpgradeTransporterResponse(RESULT result, @N byte[] key) {
        this.result = result;
        this.key = key;
    }

    public RESULT getResult() {
        return result;
    }

    public byte[] getKey() {
        // Returns the stored array, not a copy.
        return key;
    }

    /**
     * Hex.encodeHexString gives two lowercase digits per byte, so a 16-byte key becomes 32
     * characters.
     */
    public String getKeyAsString() {
        return key == null ? null : Hex.encodeHexString(key);
    }

    @Override
    public String toString() {
        return "UpgradeTransporterResponse{result=" + result + '}';
    }
}
