/*
 * Holds one replication endpoint and has getters only. The constructor takes the fingerprint as
 * raw bytes, and setFingerprint is the single way to replace it afterwards, from text.
 */
package com.company.product.api.plugin.plugins.vmware.job.replication;

import lombok.Getter;
import lombok.ToString;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * An endpoint of real-time replication: the I/O filter daemon on an ESXi host or the journal
 * service on a transporter, with the key and certificate fingerprint that secure the connection.
 */
@Getter
@ToString(exclude = "preSharedKey")
public class RealtimeReplicationHostInfo {

    private String host;
    private int port;
    private byte[] preSharedKey;
    private byte[] fingerprint;

    public RealtimeReplicationHostInfo(String host, int port, byte[] preSharedKey, byte[] fingerprint) {
        this.host = host;
        this.port = port;
        this.preSharedKey = preSharedKey;
        this.fingerprint = fingerprint;
    }

    /**
     * Takes the fingerprint in its text form, hex digits optionally separated by colons or spaces.
     *
     * @throws IllegalArgumentException when the text is not hex
     */
    public RealtimeReplicationHostInfo setFingerprint(String fingerprint) {
        try {
            // Colons and whitespace are stripped before decoding, so "AB:cd 01" becomes "ABcd01"
            // and then the bytes 0xAB, 0xCD and 0x01. A null argument clears the fingerprint. An
            // odd digit count, or any other separator such as a dash, makes decoding fail.
            this.fingerprint = fingerprint != null ? Hex.decodeHex(fingerprint.replaceAll("[:\\s]", "")) : null;
        } catch (DecoderException e) {
            throw new IllegalArgumentException("invalid fingerprint: " + fingerprint, e);
        }
        return this;
    }
}
