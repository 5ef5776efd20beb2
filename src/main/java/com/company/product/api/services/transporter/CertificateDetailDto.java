/*
 * Carries certificate fields as received, using java.util.Date rather than Joda-Time, and raw byte
 * arrays for the public key and the signature.
 */
package com.company.product.api.services.transporter;

import java.util.Date;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The certificate a transporter presented.
 */
@Data
@Accessors(chain = true)
public class CertificateDetailDto {

    private Date validFrom;

    private Date validTo;

    private String fingerprint;

    private String issuedBy;

    private String issuedFor;

    private String signatureAlgorithmId;

    private byte[] publicKey;

    private String certificateSignatureAlgorithm;

    private byte[] signature;
}
