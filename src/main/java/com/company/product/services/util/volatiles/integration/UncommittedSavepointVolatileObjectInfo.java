package com.company.product.services.util.volatiles.integration;

import lombok.Generated;
import lombok.Getter;

public class UncommittedSavepointVolatileObjectInfo extends AbstractVolatileObjectInfo {

	@Getter
	private Long storageId;
	@Getter
	private String storageUuid;
	@Getter
	private String backupUuid;
	@Getter
	private String savepointUuid;
	@Getter
	private String backupObjectSourceType;

	@Override
	@Generated
	public String toString() {
		return "UncommittedSavepointVolatileObjectInfo(storageId=" + this.getStorageId() + ", storageUuid=" + this.getStorageUuid()
				+ ", backupUuid=" + this.getBackupUuid() + ", savepointUuid=" + this.getSavepointUuid()
				+ ", backupObjectSourceType=" + this.getBackupObjectSourceType() + ")";
	}

	@Generated
	public UncommittedSavepointVolatileObjectInfo setStorageId(Long storageId) {
		this.storageId = storageId;
		return this;
	}

	@Generated
	public UncommittedSavepointVolatileObjectInfo setStorageUuid(String storageUuid) {
		this.storageUuid = storageUuid;
		return this;
	}

	@Generated
	public UncommittedSavepointVolatileObjectInfo setBackupUuid(String backupUuid) {
		this.backupUuid = backupUuid;
		return this;
	}

	@Generated
	public UncommittedSavepointVolatileObjectInfo setSavepointUuid(String savepointUuid) {
		this.savepointUuid = savepointUuid;
		return this;
	}

	@Generated
	public UncommittedSavepointVolatileObjectInfo setBackupObjectSourceType(String backupObjectSourceType) {
		this.backupObjectSourceType = backupObjectSourceType;
		return this;
	}
}
