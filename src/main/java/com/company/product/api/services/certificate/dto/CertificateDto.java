/*
 * Certificate holder with chained setters: a boxed id that may be null, a name, a password and a
 * description.
 */
package com.company.product.api.services.certificate.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A stored certificate; the password that leaves the server is a placeholder.
 */
@Data
@Accessors(chain = true)
public class CertificateDto {

    private Long id;
    private String name;
    private String password;
    private String description;
}
