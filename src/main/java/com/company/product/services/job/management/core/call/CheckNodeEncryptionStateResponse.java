/*
 * Immutable result of an encryption check over savepoints, holding four flags and a count that are
 * set once in the constructor.
 */
package com.company.product.services.job.management.core.call;

public class CheckNodeEncryptionStateResponse {
	private final boolean hasEncryptedSavepoint,
			areAllEncryptedSavepoints,
			hasInvalidEncryptedSavepoint,
			latestSavepointEncrypted;
	private final int encryptedCount;

	/**
	 * The four flags are positional booleans, so callers must pass them in exactly this order. The
	 * fourth parameter is stored in latestSavepointEncrypted and read back through
	 * hasLatestSavepointEncrypted.
	 */
	public CheckNodeEncryptionStateResponse(
			boolean hasEncryptedSavepoint,
			boolean areAllEncryptedSavepoints,
			boolean hasInvalidEncryptedSavepoint,
			boolean hasLatestSavepointEncrypted, int encryptedCount) {
		this.hasEncryptedSavepoint = hasEncryptedSavepoint;
		this.areAllEncryptedSavepoints = areAllEncryptedSavepoints;
		this.hasInvalidEncryptedSavepoint = hasInvalidEncryptedSavepoint;
		this.latestSavepointEncrypted = hasLatestSavepointEncrypted;
		this.encryptedCount = encryptedCount;
	}

	public boolean hasEncryptedSavepoint() {
		return hasEncryptedSavepoint;
	}

	public boolean areAllEncryptedSavepoints() {
		return areAllEncryptedSavepoints;
	}

	public boolean hasInvalidEncryptedSavepoint() {
		return hasInvalidEncryptedSavepoint;
	}

	public int getEncryptedCount() {
		return encryptedCount;
	}

	public boolean hasLatestSavepointEncrypted() {
		return latestSavepointEncrypted;
	}
}
