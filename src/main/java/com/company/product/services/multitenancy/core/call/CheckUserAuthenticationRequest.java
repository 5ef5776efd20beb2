/*
 * Chainable bean holding the credentials, source host, tenant UUID and stUuid passed to
 * MultitenancyService.checkUserAuthentication.
 */
package com.company.product.services.multitenancy.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class CheckUserAuthenticationRequest {
	private String username;
	private String password;
	private String sourceHost;
	private String tenantUuid;
	private String stUuid;
}
