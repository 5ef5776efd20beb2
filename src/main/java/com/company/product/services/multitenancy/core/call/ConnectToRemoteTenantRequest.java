/*
 * Chainable bean with the same fields as CheckUserAuthenticationRequest: credentials, source host,
 * tenant UUID and stUuid, used for a remote tenant connection.
 */
package com.company.product.services.multitenancy.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ConnectToRemoteTenantRequest {
	private String username;
	private String password;
	private String sourceHost;
	private String tenantUuid;
	private String stUuid;

}
