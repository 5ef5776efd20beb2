/*
 * Carries the outcome of a permission grant: the application's client id, secret, certificate vid
 * and name, its name and tenant on success, or an error message on failure.
 */
package com.company.product.hypervisors.office365.discovery.core.call;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * The application the permissions were granted to. A response built with an error message reports
 * a failure.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class GrantPermissionsResponse {

    private String clientId;
    private String clientSecret;
    private String clientCertificateVid;
    private String clientCertificateName;
    private String name;
    private String tenantId;
    /**
     * Starts true, so a response built with the no-argument constructor reports success; only the
     * message constructor clears it, so calling setErrorMessage alone leaves a response marked
     * successful.
     */
    private boolean successful = true;
    private String errorMessage;

    public GrantPermissionsResponse(String errorMessage) {
        this.successful = false;
        this.errorMessage = errorMessage;
    }
}
