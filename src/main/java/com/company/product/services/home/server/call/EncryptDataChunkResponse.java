/*
 * Immutable holder built in the order encryptedData, encryptionKey. Both are Strings, so they
 * carry the Base64 text exactly as the producer gave it.
 */
package com.company.product.services.home.server.call;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A chunk of data encrypted for the update server: the data, AES-encrypted, and the AES key,
 * RSA-encrypted with the update server's public key; both Base64-encoded.
 */
@Getter
@AllArgsConstructor
public class EncryptDataChunkResponse {

    private final String encryptedData;

    private final String encryptionKey;
}
