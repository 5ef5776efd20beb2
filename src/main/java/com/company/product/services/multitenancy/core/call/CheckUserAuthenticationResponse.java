/*
 * Result of a user authentication check, with the same fields, codes and factories as
 * CheckRemoteTenantAuthorizationResponse. The two RESULT enums are separate types, though, so a
 * value of one can't be assigned to the other.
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
public class CheckUserAuthenticationResponse {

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
	 * True only for OK or SUCCESS_AUTHORIZATION. A response from failOthers, or one with a null
	 * result, gives false.
	 */
	public boolean isOK() {
		return RESULT.OK == result || RESULT.SUCCESS_AUTHORIZATION == result;
	}

	public static CheckUserAuthenticationResponse successAuthorization(Long tenantId, String tenantUuid, Long userId, String email) {
		return new CheckUserAuthenticationResponse(RESULT.SUCCESS_AUTHORIZATION, null, tenantId, tenantUuid, userId, email);
	}

	/**
	 * Carries only the given code. Passing OK or SUCCESS_AUTHORIZATION here would still make isOK
	 * return true.
	 */
	public static CheckUserAuthenticationResponse fail(RESULT result) {
		return new CheckUserAuthenticationResponse(result, null, null, null, null, null);
	}

	public static CheckUserAuthenticationResponse failOthers(String reason) {
		return new CheckUserAuthenticationResponse(RESULT.OTHERS, reason, null, null, null, null);
	}
}
