/*
 * Adds tenant and user identity, the port and a certificate to the inherited result and reason.
 * Both the inherited setters, through the self type, and Lombok's own setters return this type, so
 * they can mix in one chain.
 */
package com.company.product.api.services.multitenancy.remotetenant.call;

import com.company.product.api.services.sslcertificate.dto.SSLCertificateDto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Answer of the MSP to a standalone instance's credentials: the tenant and user they belong to,
 * the MSP's listening port and, when asked, its certificate.
 */
@Data
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class CheckRemoteTenantAuthorizationResponseDto
        extends AbstractConnectionResponse<CheckRemoteTenantAuthorizationResponseDto> {

    /**
     * tenantId and userId are boxed, so they stay null until set.
     */
    private Long tenantId;

    private String tenantUuid;

    private Long userId;

    private String email;

    /**
     * -1 while the MSP has reported no port.
     */
    private int listeningPort = -1;

    private SSLCertificateDto certificate;
}
