/*
 * Result of granting Office 365 permissions: client credentials, certificate vid and name, tenant,
 * a success flag that defaults to false, and an error message.
 */
package com.company.product.api.hypervisors.office365.discovery.dto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class GrantPermissionsResponseDto {

    private String clientId;

    private String clientSecret;

    private String clientCertificateVid;

    private String clientCertificateName;

    private String name;

    private String tenantId;

    private boolean successful;

    private String errorMessage;
}
