/*
 * Adds the id of a stored certificate to the create fields; CertificateService.update loads that
 * row and overwrites it.
 */
package com.company.product.services.certificate.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The new values of a stored certificate, the one of the id; null bytes or password keep the
 * stored ones.
 */
@Getter
@Setter
@Accessors(chain = true)
public class UpdateCertificateRequest extends CreateCertificateRequest {
    private Long id;
}
