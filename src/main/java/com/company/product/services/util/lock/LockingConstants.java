/*
 * Holds the reasons for which something can be locked, each enum constant paired with a fixed
 * string code. The outer class is only a namespace that cannot be instantiated, and Lombok
 * generates a getValue accessor for the code.
 */
package com.company.product.services.util.lock;

import lombok.Getter;

public final class LockingConstants {

	/**
	 * Private constructor so the holder class is never instantiated.
	 */
	private LockingConstants(){}

	@Getter
	public enum LOCK_REASON {
		/**
		 * Codes are given explicitly per constant rather than derived from name(), so renaming a
		 * constant leaves its code unchanged.
		 */
		CREATE("create"),
		IMPORT("import"),
		EDIT("edit"),
		DELETE("delete"),
		ENABLE("enable"),
		DISABLE("disable"),
		REFRESH("refresh"),
		DISCOVER("discover"),
		ROLLBACK("rollback"),
		SEND("send"),
		RUN("run"),
		BACKUP_JOB_RUN("backupJobRun"),
		REPLICATION_JOB_RUN("replicationJobRun"),
		REAL_TIME_REPLICATION_JOB_RUN("realtimeReplicationJobRun"),
		BACKUP_COPY_JOB_RUN("backupCopyJobRun"),
		RECOVERY_JOB_RUN("recoveryJobRun"),
		REPLICA_FAILOVER_JOB_RUN("replicaFailoverJobRun"),
		REALTIME_REPLICA_FAILOVER_JOB_RUN("realtimeReplicaFailoverJobRun"),
		REPLICA_FAILBACK_JOB_RUN("replicaFailbackJobRun"),
		/**
		 * Code does not follow the constant name: FLASH_BOOT maps to flashvmBoot.
		 */
		FLASH_BOOT("flashvmBoot"),
		SITE_RECOVERY_ACTION("siteRecoveryAction"),
		GRANULAR_RECOVERY("granularRecovery"),
		/**
		 * Code is all lower case, applyict, not camelCase.
		 */
		APPLY_ICT("applyict"),
		REMOVE_TRANSPORTER_INFO("removeTransporterInfo"),
		MERGE_ESX("mergeEsx"),
		/**
		 * Singular Vm in the code although the constant says VMS; compare by getValue, not by a
		 * name transformation.
		 */
		RECOVERY_VMS_FROM_TAPE("recoveryVmFromTapeJobRun"),
		RECOVERY_BACKUPS_FROM_TAPE("recoveryBackupFromTapeJobRun"),
		EDIT_RUNNING_JOB("editRunningJob"),
		BARE_METAL_RECOVERY("bareMetalRecovery"),
		MERGE_JOB("mergeJob"),
		EDIT_BACKUP_REPOSITORY("editBackupRepository"),
		DELETE_BACKUP_REPOSITORY("deleteBackupRepository"),
		REFRESH_BACKUP_REPOSITORY("refreshBackupRepository"),
		DISCOVER_BACKUP_REPOSITORY("discoverBackupRepository"),
		ASSIGN_BACKUP_REPOSITORY("assignBackupRepository"),
		ATTACH("attach"),
		DETACH("detach"),
		/**
		 * Code is lower case selfhealing with no capital H.
		 */
		SELF_HEALING("selfhealing"),
		BACKUP_VERIFICATION("backupVerification"),
		SPACE_RECLAIM("spaceReclaim"),
		REPAIR("repair"),
		RESIZE("resize"),
		CREATE_BACKUP_OBJECT("createBackupObject"),
		REFRESH_BACKUP_OBJECT("refreshBackupObject"),
		DELETE_BACKUP_OBJECT("deleteBackupObject"),
		APPLY_RETENTION("applyRetention"),
		BACKUP_OBJECT_VERIFICATION("backupObjectVerification"),
		REPAIR_BACKUP_OBJECT("repairBackupObject"),
		CREATE_SAVEPOINT("createSavepoint"),
		DELETE_SAVEPOINT("deleteSavepoint"),
		LOCK_SAVEPOINT("lockSavepoint"),
		EDIT_SAVEPOINT_METADATA("editSavepointMetadata"),
		DEPLOY_TRANSPORTER("deployTransporter"),
		EDIT_TRANSPORTER("editTransporter"),
		DELETE_TRANSPORTER("deleteTransporter"),
		DISCOVER_TRANSPORTER("discoverTransporter"),
		START_TRANSPORTER("startTransporter"),
		STOP_TRANSPORTER("stopTransporter"),
		UPGRADE_TRANSPORTER("upgradeTransporter"),
		CHANGE_TRANSPORTER_PORT("changeTransporterPort"),
		CHECK_TRANSPORTER_AVAILABILITY("checkTransporterAvailability"),
		COLLECT_TRANSPORTER_LOGS("collectTransporterLogs"),
		COLLECT_TRANSPORTER_REPOSITORY_METADATA("collectTransporterRepositoryMetadata"),
		/**
		 * The code adds a Transporter suffix that the constant name lacks.
		 */
		INJECT_KEY("injectKeyTransporter"),
		EXPORT_BACKUP("exportBackup"),
		AGENT_SESSION("agentSession"),
		BACKUP_SYSTEM("backupSystem"),
		METHOD_INVOCATION_RATE_LIMIT("methodInvocationRateLimit"),
		DISCOVER_TAPE_DEVICE("discoverTapeDevice"),
		REFRESH_TAPE_DEVICE("refreshTapeDevice"),
		EDIT_TAPE_DEVICE("editTapeDevice"),
		DELETE_TAPE_DEVICE("deleteTapeDevice"),
		ATTACH_TAPE_DEVICE("attachTapeDevice"),
		DETACH_TAPE_DEVICE("detachTapeDevice"),
		SCAN_TAPE_CARTRIDGE("scanTapeCartridge"),
		CHANGE_SLOT_TAPE_CARTRIDGE("changeSlotTapeCartridge"),
		LOAD_TAPE_CARTRIDGE("loadTapeCartridge"),
		UNLOAD_TAPE_CARTRIDGE("unloadTapeCartridge"),
		ERASE_TAPE_CARTRIDGE("eraseTapeCartridge"),
		MARK_AS_FREE_TAPE_CARTRIDGE("markAsFreeTapeCartridge"),
		INIT_TAPE_CARTRIDGE("initTapeCartridge"),
		CLEAN_DRIVE("cleanDrive"),
		BMR_CHECK_CONNECTION("bmrCheckConnection"),
		BMR_CHECK_PATH("bmrCheckPath"),
		BMR_CREATE_BOOTABLE_MEDIA("bmrCreateBootableMedia"),
		SETUP_RTR_SERVICE("setupRtrService"),
		GET_NOTIFICATION("getNotification"),
		GET_EVENT("getEvent"),
		SEARCH_FILE_INDEXING("searchFileIndexing"),
		LOCK_FEDERATED_REPOSITORY_MEMBER("lockFederatedRepositoryMember"),
		MIGRATE_FEDERATED_REPOSITORY_MEMBER("migrateFederatedRepositoryMember"),
		MIGRATE_FEDERATED_REPOSITORY_BACKUP_OBJECT("migrateFederatedRepositoryBackupObject"),
		DEPLOY_JOURNAL_SERVICE("deployJournalService"),
		TENANT_DATA_COLLECTION("tenantDataCollection"),
		ACCEPT_ACTIVE_TRANSPORTER_PENDING("acceptActiveTransporterPending"),
		/**
		 * Inserting a constant in the middle shifts ordinal() of the constants after it, while
		 * their getValue codes stay the same; as listed, no two constants share a code.
		 */
		PRODUCT_REGISTRATION("productRegistration");

		/**
		 * Set once per constant and never changed; package-private, so code outside this package
		 * reads it through getValue().
		 */
		final String value;

		/**
		 * Enum constructors are implicitly private; each constant above supplies its code exactly
		 * once.
		 */
		LOCK_REASON(String value) {
			this.value = value;
		}
	}
}
