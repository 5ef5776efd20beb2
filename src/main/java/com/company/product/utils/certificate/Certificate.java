/*
 * Immutable holder of a certificate, its private key and its alias; Lombok generates the getters
 * and a constructor taking the three fields in order.
 */
package com.company.product.utils.certificate;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A certificate with its private key and the alias they are kept under.
 */
@Getter
@AllArgsConstructor
public class Certificate {
    private final X509Certificate certificate;
    private final PrivateKey privateKey;
    private final String alias;
}
