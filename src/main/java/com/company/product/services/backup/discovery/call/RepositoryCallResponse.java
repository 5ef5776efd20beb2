/*
 * Holds the outcome of a call to a backup repository as a result code plus a flag saying whether
 * the call may be retried, with an optional repository attached afterwards.
 */
package com.company.product.services.backup.discovery.call;

import com.company.product.services.backup.discovery.REPOSITORY_RESULT;
import com.company.product.services.backup.repository.model.BackupRepository;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
@EqualsAndHashCode
public class RepositoryCallResponse {

	private REPOSITORY_RESULT result;
	private boolean canRetry;
	private BackupRepository br;

	/**
	 * br stays null until setBr is called.
	 */
	public RepositoryCallResponse(REPOSITORY_RESULT result, boolean canRetry) {
		this.result = result;
		this.canRetry = canRetry;
	}

	/**
	 * Compares by identity with each given code, so an empty argument list gives false.
	 */
	public boolean isOneOf(REPOSITORY_RESULT... results) {
		for (REPOSITORY_RESULT result : results)
			if (this.result == result)
				return true;
		return false;
	}

	public boolean isCorrupted() {
		// Calling equals on the constant gives false instead of throwing when result is null.
		return REPOSITORY_RESULT.REPO_CORRUPTED.equals(result);
	}

	/**
	 * br is left out of this text, but the generated equals and hashCode still include it.
	 */
	@Override
	public String toString() {
		return "result=" + result + ", canRetry=" + canRetry;
	}

}
