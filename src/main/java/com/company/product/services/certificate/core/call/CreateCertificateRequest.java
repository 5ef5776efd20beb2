/*
 * Carries the values of a new certificate; CertificateService.create copies each one onto a fresh
 * Certificate with chained setters.
 */
package com.company.product.services.certificate.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A certificate to store: its name, the PFX bytes, their password and a description.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CreateCertificateRequest {
    private String name;
    private byte[] certificate;
    private String password;
    private String description;
}
