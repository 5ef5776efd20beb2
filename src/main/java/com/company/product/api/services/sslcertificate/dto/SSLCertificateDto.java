/*
 * Describes a certificate for display, using Joda-Time instants for its validity window and for
 * the server clock.
 */
package com.company.product.api.services.sslcertificate.dto;

import lombok.Data;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * An SSL certificate: who it is issued to and by, its validity and fingerprint.
 */
@Data
@Accessors(chain = true)
public class SSLCertificateDto {

    private String issuedTo;

    private String issuedBy;

    private String serialNumber;

    private DateTime notBefore;

    private DateTime notAfter;

    /**
     * Primitive, so it reads 0 both when unset and when the count is zero.
     */
    private long expireDays;

    private DateTime serverTime;

    private String fingerprint;

    private String queueCertificateType;
}
