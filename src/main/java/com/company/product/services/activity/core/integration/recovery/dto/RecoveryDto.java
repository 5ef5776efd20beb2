/*
 * Holds the session request, the original recovery activity id and an optional password id shared
 * by recovery DTOs. Each setter returns this, so all values can be set in one chained expression.
 */
package com.company.product.services.activity.core.integration.recovery.dto;

import com.company.product.services.flr.core.events.dto.SessionRequestDto;

import java.util.Objects;

public class RecoveryDto {

	protected SessionRequestDto sessionRequest;
	protected Long originalRecoveryActivityId;
	
	Long spEncryptionPasswordId;

	
	public SessionRequestDto getSessionRequest() {
		return sessionRequest;
	}

	public RecoveryDto setSessionRequest(SessionRequestDto sessionRequest) {
		this.sessionRequest = sessionRequest;
		return this;
	}

	public Long getOriginalRecoveryActivityId() {
		return originalRecoveryActivityId;
	}

	public RecoveryDto setOriginalRecoveryActivityId(Long originalRecoveryActivityId) {
		this.originalRecoveryActivityId = originalRecoveryActivityId;
		return this;
	}

	public Long getSpEncryptionPasswordId() {
		return spEncryptionPasswordId;
	}

	public RecoveryDto setSpEncryptionPasswordId(Long spEncryptionPasswordId) {
		this.spEncryptionPasswordId = spEncryptionPasswordId;
		return this;
	}

	@Override
	public String toString() {
		// The password id part, with its leading comma and newline, is appended only when the id
		// is non-null; otherwise the text closes right after originalRecoveryActivityId.
		return "RecoveryDto{" +
						"\nsessionRequest=" + sessionRequest +
						"originalRecoveryActivityId=" + originalRecoveryActivityId +
						(Objects.nonNull(spEncryptionPasswordId) ?
										",\n spEncryptionPasswordId='" + spEncryptionPasswordId + '\'' : "")
						+ '}';
	}
}
