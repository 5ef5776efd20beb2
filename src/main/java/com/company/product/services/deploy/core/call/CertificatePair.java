/*
 * Holds both values fixed at construction, pem first and then fingerprint, with getters and no
 * setters.
 */
package com.company.product.services.deploy.core.call;

import lombok.AllArgsConstructor;
import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A self-signed certificate with its private key (both PEM, in one text) and the SHA-256
 * fingerprint of the certificate.
 */
@Getter
@AllArgsConstructor
public class CertificatePair {

    private String pem;
    private byte[] fingerprint;
}
