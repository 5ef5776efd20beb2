/*
 * Outcome of a remote tenant authorization check: a RESULT code and, on success, the tenant and
 * user it resolved to, or a free-text reason for OTHERS. The static factories build these shapes
 * and leave the fields they don't use null. Lombok gives chained setters, so each returns this.
 */
package com.company.product.services.multitenancy.core.call;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
@AllArgsConstructor
public class CheckRemoteTenantAuthorizationResponse {

	public enum RESULT {
		OK, 
		SUCCESS_AUTHORIZATION, 
		SUCCESS_GET_CERTIFICATE, 
		CERTIFICATE_NOT_FOUND, 
		INVALID_CREDENTIAL, 
		CREDENTIAL_NOT_EXIST, 
		TENANT_DISABLED, 
		TENANT_USED, 
		TENANT_DELETED, 
		INCOMPATIBLE,
		CONNECTION_TIMEOUT,
		OTHERS
	}

	private RESULT result;
	private String reason;
	private Long tenantId;
	private String tenantUuid;
	private Long userId;
	private String email;

	/**
	 * Only OK and SUCCESS_AUTHORIZATION count as success. Every other code,
	 * SUCCESS_GET_CERTIFICATE included, and a null result all give false.
	 */
	public boolean isOK() {
		return RESULT.OK == result || RESULT.SUCCESS_AUTHORIZATION == result;
	}

	public static CheckRemoteTenantAuthorizationResponse successAuthorization(Long tenantId, String tenantUuid, Long userId, String email) {
		return new CheckRemoteTenantAuthorizationResponse(RESULT.SUCCESS_AUTHORIZATION, null, tenantId, tenantUuid, userId, email);
	}

	/**
	 * Sets only the result; reason, ids and email stay null.
	 */
	public static CheckRemoteTenantAuthorizationResponse fail(RESULT result) {
		return new CheckRemoteTenantAuthorizationResponse(result, null, null, null, null, null);
	}

	public static CheckRemoteTenantAuthorizationResponse failOthers(String reason) {
		return new CheckRemoteTenantAuthorizationResponse(RESULT.OTHERS, reason, null, null, null, null);
	}
}
