/*
 * Shared input of checkRemoteAuthorization, connectAndGetCertificate and getMspInfo, carrying the
 * credentials, both uuids and the caller's product version.
 */
package com.company.product.api.services.multitenancy.remotetenant.call;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Credentials that a standalone instance presents to its MSP, with its identity and version.
 */
@Data
@Accessors(chain = true)
public class CheckRemoteTenantAuthorizationRequest {

    private String username;

    private String password;

    private String tenantUuid;

    private String stUuid;

    private String productVersion;
}
