/*
 * Turns lock outcomes into localized, user-facing text and exceptions. Two static tables map lock
 * reasons to localization keys, one for a short activity title and one for a long form that takes
 * the blocking owner's name. getLocalizedReasonText is the only reader of these tables, and the
 * message builders use it whenever a lock reason is known. The assertLocked overloads return a
 * granted result or container and otherwise throw LockServiceException, with a message built from
 * the first blocking lock info. getBlockingActivity and getShortBlockingActivity return such text
 * instead of throwing it. All members are static, and the only state is the tables and the N/A
 * text, fixed at class initialization.
 */
package com.company.product.services.util.lock;

import static com.company.product.services.util.lock.LockingConstants.LOCK_REASON.BACKUP_COPY_JOB_RUN;
import static com.company.product.services.util.lock.LockingConstants.LOCK_REASON.BACKUP_JOB_RUN;
import static com.company.product.services.util.lock.LockingConstants.LOCK_REASON.FLASH_BOOT;
import static com.company.product.services.util.lock.LockingConstants.LOCK_REASON.GRANULAR_RECOVERY;
import static com.company.product.services.util.lock.LockingConstants.LOCK_REASON.RECOVERY_BACKUPS_FROM_TAPE;
import static com.company.product.services.util.lock.LockingConstants.LOCK_REASON.RECOVERY_JOB_RUN;
import static com.company.product.services.util.lock.LockingConstants.LOCK_REASON.RECOVERY_VMS_FROM_TAPE;
import static com.company.product.services.util.lock.LockingConstants.LOCK_REASON.REPLICATION_JOB_RUN;
import static com.company.product.services.util.lock.LockingConstants.LOCK_REASON.REPLICA_FAILBACK_JOB_RUN;
import static com.company.product.services.util.lock.LockingConstants.LOCK_REASON.REPLICA_FAILOVER_JOB_RUN;
import static com.company.product.services.util.lock.LockingConstants.LOCK_REASON.SITE_RECOVERY_ACTION;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.util.lock.LockingConstants.LOCK_REASON;
import com.company.product.services.util.lock.model.BlockingLockInfo;
import com.company.product.services.util.lock.model.Lock;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.utils.CollectionUtils;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Util class to help translate the {@linkplain Lock} (and other similar objects) to entity names / localized
 * lock reasons.
 *
 */
public class LockUtils {

    /**
     * Localized N/A text, looked up once when the class is initialized. The two blocking-activity
     * methods return it when a lock is missing, already granted, has no blocking info, or yields
     * nothing more specific. Because it sits in a static final field, every later call reuses this
     * one string rather than looking the key up again.
     */
    private static final String NA = Lang.get( "common.na" );

    //@formatter:off
    private static final Map<LockingConstants.LOCK_REASON, String> LOCK_TO_TITLE_KEY = CollectionUtils.map(
        LockingConstants.LOCK_REASON.CREATE,                   "common.lock.reason.activity.create",
        LockingConstants.LOCK_REASON.IMPORT,                   "common.lock.reason.activity.import",
        LockingConstants.LOCK_REASON.EDIT,                     "common.lock.reason.activity.edit",
        LockingConstants.LOCK_REASON.DELETE,                   "common.lock.reason.activity.delete",
        LockingConstants.LOCK_REASON.ENABLE,                   "common.lock.reason.activity.enable",
        LockingConstants.LOCK_REASON.DISABLE,                  "common.lock.reason.activity.disable",
        LockingConstants.LOCK_REASON.REFRESH,                  "common.lock.reason.activity.refresh",
        LockingConstants.LOCK_REASON.DISCOVER,                 "common.lock.reason.activity.discover",
        LockingConstants.LOCK_REASON.ROLLBACK,                 "common.lock.reason.activity.rollback",
        LockingConstants.LOCK_REASON.SEND,                     "common.lock.reason.activity.send",
        LockingConstants.LOCK_REASON.RUN,                      "common.lock.reason.activity.run",
        LockingConstants.LOCK_REASON.BACKUP_JOB_RUN,           "common.lock.reason.activity.backupJobRun",
        LockingConstants.LOCK_REASON.REPLICATION_JOB_RUN,      "common.lock.reason.activity.replicationJobRun",
        LockingConstants.LOCK_REASON.REAL_TIME_REPLICATION_JOB_RUN, "common.lock.reason.activity.real.time.replicationJobRun",
        LockingConstants.LOCK_REASON.BACKUP_COPY_JOB_RUN,      "common.lock.reason.activity.backupCopyJobRun",
        LockingConstants.LOCK_REASON.RECOVERY_JOB_RUN,         "common.lock.reason.activity.recoveryJobRun",
        LockingConstants.LOCK_REASON.BARE_METAL_RECOVERY,      "common.lock.reason.activity.bmrRun",
        LockingConstants.LOCK_REASON.REPLICA_FAILOVER_JOB_RUN, "common.lock.reason.activity.replicaFailoverJobRun",
        LockingConstants.LOCK_REASON.REPLICA_FAILBACK_JOB_RUN, "common.lock.reason.activity.replicaFailbackJobRun",
        LockingConstants.LOCK_REASON.FLASH_BOOT,               "common.lock.reason.activity.flashvmBoot",
        LockingConstants.LOCK_REASON.SITE_RECOVERY_ACTION,     "common.lock.reason.activity.siteRecoveryAction",
        LockingConstants.LOCK_REASON.GRANULAR_RECOVERY,         "common.lock.reason.activity.granularRecovery",
        LockingConstants.LOCK_REASON.APPLY_ICT,                 "common.lock.reason.activity.applyict",
        LockingConstants.LOCK_REASON.REMOVE_TRANSPORTER_INFO,   "common.lock.reason.activity.removeTransporterInfo",
        LockingConstants.LOCK_REASON.MERGE_ESX,                 "common.lock.reason.activity.mergeEsx",
        LockingConstants.LOCK_REASON.RECOVERY_VMS_FROM_TAPE,    "common.lock.reason.activity.recoveryVmFromTapeJobRun",
        LockingConstants.LOCK_REASON.RECOVERY_BACKUPS_FROM_TAPE,"common.lock.reason.activity.recoveryBackupFromTapeJobRun",
        LockingConstants.LOCK_REASON.EDIT_RUNNING_JOB,          "common.lock.reason.activity.editBackupRepository",
        LockingConstants.LOCK_REASON.MERGE_JOB,                 "common.lock.reason.activity.mergeJob",

        LockingConstants.LOCK_REASON.EDIT_BACKUP_REPOSITORY,       "common.lock.reason.activity.deleteBackupRepository",
        LockingConstants.LOCK_REASON.DELETE_BACKUP_REPOSITORY,     "common.lock.reason.activity.deleteBackupRepository",
        LockingConstants.LOCK_REASON.REFRESH_BACKUP_REPOSITORY,      "common.lock.reason.activity.refreshBackupRepository",
        LockingConstants.LOCK_REASON.DISCOVER_BACKUP_REPOSITORY,     "common.lock.reason.activity.discoverBackupRepository",

        LockingConstants.LOCK_REASON.ATTACH,                 "common.lock.reason.activity.attach",
        LockingConstants.LOCK_REASON.DETACH,                 "common.lock.reason.activity.detach",
        LockingConstants.LOCK_REASON.SELF_HEALING,           "common.lock.reason.activity.selfhealing",

        LockingConstants.LOCK_REASON.BACKUP_VERIFICATION,    "common.lock.reason.activity.backupVerification",
        LockingConstants.LOCK_REASON.SPACE_RECLAIM,          "common.lock.reason.activity.spaceReclaim",
        LockingConstants.LOCK_REASON.REPAIR,                 "common.lock.reason.activity.repair",
        LockingConstants.LOCK_REASON.RESIZE,                 "common.lock.reason.activity.resize",

        LockingConstants.LOCK_REASON.CREATE_BACKUP_OBJECT,   "common.lock.reason.activity.createBackupObject",
        LockingConstants.LOCK_REASON.REFRESH_BACKUP_OBJECT,  "common.lock.reason.activity.refreshBackupObject",
        LockingConstants.LOCK_REASON.DELETE_BACKUP_OBJECT,   "common.lock.reason.activity.deleteBackupObject",
        LockingConstants.LOCK_REASON.APPLY_RETENTION,        "common.lock.reason.activity.applyRetention",
        LockingConstants.LOCK_REASON.BACKUP_OBJECT_VERIFICATION, "common.lock.reason.activity.backupObjectVerification",
        LockingConstants.LOCK_REASON.REPAIR_BACKUP_OBJECT,   "common.lock.reason.activity.backupObjectRepair",

        LockingConstants.LOCK_REASON.CREATE_SAVEPOINT,          "common.lock.reason.activity.createSavepoint",
        LockingConstants.LOCK_REASON.DELETE_SAVEPOINT,          "common.lock.reason.activity.deleteSavepoint",
        LockingConstants.LOCK_REASON.LOCK_SAVEPOINT,            "common.lock.reason.activity.lockSavepoint",
        LockingConstants.LOCK_REASON.EDIT_SAVEPOINT_METADATA,   "common.lock.reason.activity.editSavepointMetadata",

        LockingConstants.LOCK_REASON.DEPLOY_TRANSPORTER,              "common.lock.reason.activity.deployTransporter",
        LockingConstants.LOCK_REASON.EDIT_TRANSPORTER,                "common.lock.reason.activity.editTransporter",
        LockingConstants.LOCK_REASON.DELETE_TRANSPORTER,              "common.lock.reason.activity.deleteTransporter",
        LockingConstants.LOCK_REASON.DISCOVER_TRANSPORTER,            "common.lock.reason.activity.discoverTransporter",
        LockingConstants.LOCK_REASON.START_TRANSPORTER,               "common.lock.reason.activity.startTransporter",
        LockingConstants.LOCK_REASON.STOP_TRANSPORTER,                "common.lock.reason.activity.stopTransporter",
        LockingConstants.LOCK_REASON.UPGRADE_TRANSPORTER,             "common.lock.reason.activity.upgradeTransporter",
        LockingConstants.LOCK_REASON.CHANGE_TRANSPORTER_PORT,         "common.lock.reason.activity.changeTransporterPort",
        LockingConstants.LOCK_REASON.CHECK_TRANSPORTER_AVAILABILITY,  "common.lock.reason.activity.checkTransporterAvailability",
        LockingConstants.LOCK_REASON.COLLECT_TRANSPORTER_LOGS,        "common.lock.reason.activity.collectTransporterLogs",
        LockingConstants.LOCK_REASON.COLLECT_TRANSPORTER_REPOSITORY_METADATA, "common.lock.reason.activity.collectTransporterRepositoryMetadata",
        LockingConstants.LOCK_REASON.INJECT_KEY,                      "common.lock.reason.activity.injectKey",

        LockingConstants.LOCK_REASON.EXPORT_BACKUP,             "common.lock.reason.activity.exportBackup",
        LockingConstants.LOCK_REASON.AGENT_SESSION, "common.lock.reason.activity.agentSession",
        LockingConstants.LOCK_REASON.BACKUP_SYSTEM, "common.lock.reason.activity.backupSystem",

        LockingConstants.LOCK_REASON.METHOD_INVOCATION_RATE_LIMIT, "common.lock.reason.activity.methodInvocationRateLimit",

        LockingConstants.LOCK_REASON.DISCOVER_TAPE_DEVICE, "common.lock.reason.activity.discoverTapeDevice",
        LockingConstants.LOCK_REASON.REFRESH_TAPE_DEVICE, "common.lock.reason.activity.discoverTapeDevice",
        LockingConstants.LOCK_REASON.EDIT_TAPE_DEVICE, "common.lock.reason.activity.editTapeDevice",
        LockingConstants.LOCK_REASON.DELETE_TAPE_DEVICE, "common.lock.reason.activity.deleteTapeDevice",

        LockingConstants.LOCK_REASON.ATTACH_TAPE_DEVICE, "common.lock.reason.activity.attachTapeDevice", 
        LockingConstants.LOCK_REASON.DETACH_TAPE_DEVICE, "common.lock.reason.activity.detachTapeDevice", 

        LockingConstants.LOCK_REASON.SCAN_TAPE_CARTRIDGE, "common.lock.reason.activity.scanTapeCartridge", 
        LockingConstants.LOCK_REASON.CHANGE_SLOT_TAPE_CARTRIDGE, "common.lock.reason.activity.changeSlotTapeCartridge", 
        LockingConstants.LOCK_REASON.LOAD_TAPE_CARTRIDGE, "common.lock.reason.activity.loadTapeCartridge", 
        LockingConstants.LOCK_REASON.UNLOAD_TAPE_CARTRIDGE, "common.lock.reason.activity.unloadTapeCartridge", 
        LockingConstants.LOCK_REASON.ERASE_TAPE_CARTRIDGE, "common.lock.reason.activity.eraseTapeCartridge", 
        LockingConstants.LOCK_REASON.MARK_AS_FREE_TAPE_CARTRIDGE, "common.lock.reason.activity.markAsFreeTapeCartridge", 
        LockingConstants.LOCK_REASON.INIT_TAPE_CARTRIDGE, "common.lock.reason.activity.initTapeCartridge", 
        LockingConstants.LOCK_REASON.CLEAN_DRIVE, "common.lock.reason.activity.cleanDrive",

        LockingConstants.LOCK_REASON.BMR_CHECK_CONNECTION,          "common.lock.reason.activity.bmr.check.connection",
        LockingConstants.LOCK_REASON.BMR_CHECK_PATH,                "common.lock.reason.activity.bmr.check.path", 
        LockingConstants.LOCK_REASON.BMR_CREATE_BOOTABLE_MEDIA,     "common.lock.reason.activity.bmr.create.media",
        LockingConstants.LOCK_REASON.SEARCH_FILE_INDEXING, "common.lock.reason.activity.search.file.indexing",
        LockingConstants.LOCK_REASON.LOCK_FEDERATED_REPOSITORY_MEMBER, "common.lock.reason.activity.federated.repository.lock.member",
        LockingConstants.LOCK_REASON.MIGRATE_FEDERATED_REPOSITORY_MEMBER, "common.lock.reason.activity.migrateRepositoryMember",
        LockingConstants.LOCK_REASON.MIGRATE_FEDERATED_REPOSITORY_BACKUP_OBJECT, "common.lock.reason.activity.migrateBackupObject",

        LockingConstants.LOCK_REASON.TENANT_DATA_COLLECTION, "common.lock.reason.activity.tenantDataCollection",
        LockingConstants.LOCK_REASON.DEPLOY_JOURNAL_SERVICE, "common.lock.reason.activity.deploy.journal.service",
        LockingConstants.LOCK_REASON.SEARCH_FILE_INDEXING, "common.lock.reason.activity.search.file.indexing",
        LockingConstants.LOCK_REASON.ACCEPT_ACTIVE_TRANSPORTER_PENDING, "common.lock.reason.activity.acceptActiveTransporter"
    );

    /**
     * Long-form counterpart of the short title table above, also keyed by lock reason, with keys
     * that mostly extend the short key by a .long suffix. getBlockingActivity passes these keys
     * through Lang.get together with the blocking owner's or entity's name, so they serve as
     * message patterns that take that name. The short keys are localized on their own.
     * getLocalizedReasonText throws FeatureNotSupportedException for a reason missing from the
     * table it reads, so a new lock reason that can block a lock needs an entry in both tables.
     * Some reasons share one key, such as the discover and refresh tape device reasons.
     */
    private static final Map<LockingConstants.LOCK_REASON, String> LOCK_TO_LONG_TITLE_KEY = CollectionUtils.map(
        LockingConstants.LOCK_REASON.CREATE,                   "common.lock.reason.activity.create.long",
        LockingConstants.LOCK_REASON.IMPORT,                   "common.lock.reason.activity.import.long",
        LockingConstants.LOCK_REASON.EDIT,                     "common.lock.reason.activity.edit.long",
        LockingConstants.LOCK_REASON.DELETE,                   "common.lock.reason.activity.delete.long",
        LockingConstants.LOCK_REASON.ENABLE,                   "common.lock.reason.activity.enable.long",
        LockingConstants.LOCK_REASON.DISABLE,                  "common.lock.reason.activity.disable.long",
        LockingConstants.LOCK_REASON.REFRESH,                  "common.lock.reason.activity.refresh.long",
        LockingConstants.LOCK_REASON.DISCOVER,                 "common.lock.reason.activity.discover.long",
        LockingConstants.LOCK_REASON.ROLLBACK,                 "common.lock.reason.activity.rollback.long",
        LockingConstants.LOCK_REASON.SEND,                     "common.lock.reason.activity.send.long",
        LockingConstants.LOCK_REASON.RUN,                      "common.lock.reason.activity.run.long",
        LockingConstants.LOCK_REASON.BACKUP_JOB_RUN,           "common.lock.reason.activity.backupJobRun.long",
        LockingConstants.LOCK_REASON.REPLICATION_JOB_RUN,      "common.lock.reason.activity.replicationJobRun.long",
        LockingConstants.LOCK_REASON.REAL_TIME_REPLICATION_JOB_RUN, "common.lock.reason.activity.real.time.replicationJobRun.long",
        LockingConstants.LOCK_REASON.BACKUP_COPY_JOB_RUN,      "common.lock.reason.activity.backupCopyJobRun.long",
        LockingConstants.LOCK_REASON.RECOVERY_JOB_RUN,         "common.lock.reason.activity.recoveryJobRun.long",
        LockingConstants.LOCK_REASON.BARE_METAL_RECOVERY,      "common.lock.reason.activity.bmrRun.long",
        LockingConstants.LOCK_REASON.REPLICA_FAILOVER_JOB_RUN, "common.lock.reason.activity.replicaFailoverJobRun.long",
        LockingConstants.LOCK_REASON.REPLICA_FAILBACK_JOB_RUN, "common.lock.reason.activity.replicaFailbackJobRun.long",
        LockingConstants.LOCK_REASON.FLASH_BOOT,               "common.lock.reason.activity.flashvmBoot.long",
        LockingConstants.LOCK_REASON.SITE_RECOVERY_ACTION,     "common.lock.reason.activity.siteRecoveryAction.long",
        LockingConstants.LOCK_REASON.GRANULAR_RECOVERY,        "common.lock.reason.activity.granularRecovery.long",
        LockingConstants.LOCK_REASON.APPLY_ICT,                 "common.lock.reason.activity.applyict.long",
        LockingConstants.LOCK_REASON.REMOVE_TRANSPORTER_INFO,   "common.lock.reason.activity.removeTransporterInfo.long",
        LockingConstants.LOCK_REASON.MERGE_ESX,                 "common.lock.reason.activity.mergeEsx.long",
        LockingConstants.LOCK_REASON.RECOVERY_VMS_FROM_TAPE,    "common.lock.reason.activity.recoveryVmFromTapeJobRun.long",
        LockingConstants.LOCK_REASON.RECOVERY_BACKUPS_FROM_TAPE,"common.lock.reason.activity.recoveryBackupFromTapeJobRun.long",
        LockingConstants.LOCK_REASON.EDIT_RUNNING_JOB,          "common.lock.reason.activity.editBackupRepository.long",
        LockingConstants.LOCK_REASON.MERGE_JOB,                 "common.lock.reason.activity.mergeJob.long",

        LockingConstants.LOCK_REASON.EDIT_BACKUP_REPOSITORY,       "common.lock.reason.activity.deleteBackupRepository.long",
        LockingConstants.LOCK_REASON.DELETE_BACKUP_REPOSITORY,     "common.lock.reason.activity.deleteBackupRepository.long",
        LockingConstants.LOCK_REASON.REFRESH_BACKUP_REPOSITORY,      "common.lock.reason.activity.refreshBackupRepository.long",
        LockingConstants.LOCK_REASON.DISCOVER_BACKUP_REPOSITORY,     "common.lock.reason.activity.discoverBackupRepository.long",

        LockingConstants.LOCK_REASON.ATTACH,                 "common.lock.reason.activity.attach.long",
        LockingConstants.LOCK_REASON.DETACH,                 "common.lock.reason.activity.detach.long",
        LockingConstants.LOCK_REASON.SELF_HEALING,           "common.lock.reason.activity.selfhealing.long",

        LockingConstants.LOCK_REASON.BACKUP_VERIFICATION,    "common.lock.reason.activity.backupVerification.long",
        LockingConstants.LOCK_REASON.SPACE_RECLAIM,          "common.lock.reason.activity.spaceReclaim.long",
        LockingConstants.LOCK_REASON.REPAIR,                 "common.lock.reason.activity.repair.long",
        LockingConstants.LOCK_REASON.RESIZE,                 "common.lock.reason.activity.resize.long",

        LockingConstants.LOCK_REASON.CREATE_BACKUP_OBJECT,   "common.lock.reason.activity.createBackupObject.long",
        LockingConstants.LOCK_REASON.REFRESH_BACKUP_OBJECT,  "common.lock.reason.activity.refreshBackupObject.long",
        LockingConstants.LOCK_REASON.DELETE_BACKUP_OBJECT,   "common.lock.reason.activity.deleteBackupObject.long",
        LockingConstants.LOCK_REASON.APPLY_RETENTION,        "common.lock.reason.activity.applyRetention.long",
        LockingConstants.LOCK_REASON.BACKUP_OBJECT_VERIFICATION, "common.lock.reason.activity.backupObjectVerification.long",
        LockingConstants.LOCK_REASON.REPAIR_BACKUP_OBJECT,   "common.lock.reason.activity.backupObjectRepair.long",

        LockingConstants.LOCK_REASON.CREATE_SAVEPOINT,          "common.lock.reason.activity.createSavepoint.long",
        LockingConstants.LOCK_REASON.DELETE_SAVEPOINT,          "common.lock.reason.activity.deleteSavepoint.long",
        LockingConstants.LOCK_REASON.LOCK_SAVEPOINT,            "common.lock.reason.activity.lockSavepoint.long",
        LockingConstants.LOCK_REASON.EDIT_SAVEPOINT_METADATA,   "common.lock.reason.activity.editSavepointMetadata.long",

        LockingConstants.LOCK_REASON.DEPLOY_TRANSPORTER,              "common.lock.reason.activity.deployTransporter.long",
        LockingConstants.LOCK_REASON.EDIT_TRANSPORTER,                "common.lock.reason.activity.editTransporter.long",
        LockingConstants.LOCK_REASON.DELETE_TRANSPORTER,              "common.lock.reason.activity.deleteTransporter.long",
        LockingConstants.LOCK_REASON.DISCOVER_TRANSPORTER,            "common.lock.reason.activity.discoverTransporter.long",
        LockingConstants.LOCK_REASON.START_TRANSPORTER,               "common.lock.reason.activity.startTransporter.long",
        LockingConstants.LOCK_REASON.STOP_TRANSPORTER,                "common.lock.reason.activity.stopTransporter.long",
        LockingConstants.LOCK_REASON.UPGRADE_TRANSPORTER,             "common.lock.reason.activity.upgradeTransporter.long",
        LockingConstants.LOCK_REASON.CHANGE_TRANSPORTER_PORT,         "common.lock.reason.activity.changeTransporterPort.long",
        LockingConstants.LOCK_REASON.CHECK_TRANSPORTER_AVAILABILITY,  "common.lock.reason.activity.checkTransporterAvailability.long",
        LockingConstants.LOCK_REASON.COLLECT_TRANSPORTER_LOGS,        "common.lock.reason.activity.collectTransporterLogs.long",
        LockingConstants.LOCK_REASON.COLLECT_TRANSPORTER_REPOSITORY_METADATA, "common.lock.reason.activity.collectTransporterRepositoryMetadata.long",
        LockingConstants.LOCK_REASON.INJECT_KEY,                      "common.lock.reason.activity.injectKey.long",
        LockingConstants.LOCK_REASON.EXPORT_BACKUP,             "common.lock.reason.activity.exportBackup.long",
        LockingConstants.LOCK_REASON.AGENT_SESSION, "common.lock.reason.activity.agentSession.long",
        LockingConstants.LOCK_REASON.BACKUP_SYSTEM, "common.lock.reason.activity.backupSystem.long",
        LockingConstants.LOCK_REASON.METHOD_INVOCATION_RATE_LIMIT, "common.lock.reason.activity.methodInvocationRateLimit.long",
        
        LockingConstants.LOCK_REASON.DISCOVER_TAPE_DEVICE, "common.lock.reason.activity.discoverTapeDevice.long",
        LockingConstants.LOCK_REASON.REFRESH_TAPE_DEVICE, "common.lock.reason.activity.discoverTapeDevice.long",
        LockingConstants.LOCK_REASON.EDIT_TAPE_DEVICE, "common.lock.reason.activity.editTapeDevice.long",
        LockingConstants.LOCK_REASON.DELETE_TAPE_DEVICE, "common.lock.reason.activity.deleteTapeDevice.long",

        LockingConstants.LOCK_REASON.ATTACH_TAPE_DEVICE, "common.lock.reason.activity.attachTapeDevice.long", 
        LockingConstants.LOCK_REASON.DETACH_TAPE_DEVICE, "common.lock.reason.activity.detachTapeDevice.long", 

        LockingConstants.LOCK_REASON.SCAN_TAPE_CARTRIDGE, "common.lock.reason.activity.scanTapeCartridge.long", 
        LockingConstants.LOCK_REASON.CHANGE_SLOT_TAPE_CARTRIDGE, "common.lock.reason.activity.changeSlotTapeCartridge.long", 
        LockingConstants.LOCK_REASON.LOAD_TAPE_CARTRIDGE, "common.lock.reason.activity.loadTapeCartridge.long", 
        LockingConstants.LOCK_REASON.UNLOAD_TAPE_CARTRIDGE, "common.lock.reason.activity.unloadTapeCartridge.long", 
        LockingConstants.LOCK_REASON.ERASE_TAPE_CARTRIDGE, "common.lock.reason.activity.eraseTapeCartridge.long", 
        LockingConstants.LOCK_REASON.MARK_AS_FREE_TAPE_CARTRIDGE, "common.lock.reason.activity.markAsFreeTapeCartridge.long", 
        LockingConstants.LOCK_REASON.INIT_TAPE_CARTRIDGE, "common.lock.reason.activity.initTapeCartridge.long", 
        LockingConstants.LOCK_REASON.CLEAN_DRIVE, "common.lock.reason.activity.cleanDrive.long",
        
        LockingConstants.LOCK_REASON.BMR_CHECK_CONNECTION,          "common.lock.reason.activity.bmr.check.connection.long",
        LockingConstants.LOCK_REASON.BMR_CHECK_PATH,                "common.lock.reason.activity.bmr.check.path.long", 
        LockingConstants.LOCK_REASON.BMR_CREATE_BOOTABLE_MEDIA,     "common.lock.reason.activity.bmr.create.media.long",
        LockingConstants.LOCK_REASON.SEARCH_FILE_INDEXING, "common.lock.reason.activity.search.file.indexing.long",
        LockingConstants.LOCK_REASON.LOCK_FEDERATED_REPOSITORY_MEMBER, "common.lock.reason.activity.federated.repository.lock.member.long",
        LockingConstants.LOCK_REASON.MIGRATE_FEDERATED_REPOSITORY_MEMBER, "common.lock.reason.activity.migrateRepositoryMember.long",
        LockingConstants.LOCK_REASON.MIGRATE_FEDERATED_REPOSITORY_BACKUP_OBJECT, "common.lock.reason.activity.migrateBackupObject.long",

        LockingConstants.LOCK_REASON.TENANT_DATA_COLLECTION, "common.lock.reason.activity.tenantDataCollection.long",
        LockingConstants.LOCK_REASON.DEPLOY_JOURNAL_SERVICE, "common.lock.reason.activity.deploy.journal.service",
        LockingConstants.LOCK_REASON.SEARCH_FILE_INDEXING, "common.lock.reason.activity.search.file.indexing.long",
        LockingConstants.LOCK_REASON.ACCEPT_ACTIVE_TRANSPORTER_PENDING, "common.lock.reason.activity.acceptActiveTransporter.long"

    );
    //@formatter:on

    /**
     * Asserts that the lock is obtained. If not, throws the {@linkplain LockServiceException} exception, otherwise
     * returns the given result.
     * 
     * @param result
     *            {@linkplain LockResult}
     * @param msg
     *            localization key of the message used when the result is missing
     * @return {@linkplain LockResult}
     */
    public static LockResult assertLocked( final LockResult result, final String msg )
            throws LockServiceException
    {
        // A null result counts as a failure to obtain the lock at all. msg is used only here,
        // localized without arguments; the not-granted branches below ignore it.
        if ( result == null ) {
            throw new LockServiceException( Lang.get( msg ) );
        }
        // When the lock was refused, the message is built from the first blocking lock info only,
        // and any further blockers are not reported.
        if ( result.notGranted() ) {
            final BlockingLockInfo firstBlockingLockInfo = result.getFirstBlockingLockInfo();
            // The blocking info may be absent. In that case there is no reason, and the generic
            // message below is used.
            final LOCK_REASON lockReason = firstBlockingLockInfo != null ? firstBlockingLockInfo.getLockReason() : null;
            // Resolves the readable name of the locked resource type from the result's type name.
            // result.getType() and the returned type info are used without null checks, so both
            // must be present on a refused result.
            final String typeDisplayName = InventoryTypeService.getTypeInfoFromTypeName( result.getType().getTypeName() )
                    .getDisplayName();
            // The specific message needs both a known reason and a usable type name. An empty
            // name, or one equal to the UNKNOWN type constant's name, falls through to the generic
            // message that names the blocker.
            if ( lockReason != null && StringUtils.isNotEmpty( typeDisplayName ) &&
                    !typeDisplayName.equals( ResourceConstants.TYPE.UNKNOWN.name() ) )
            {
                // Uses the short key, so a BACKUP_JOB_RUN blocker yields the localized text of
                // common.lock.reason.activity.backupJobRun. A reason absent from the short table
                // makes getLocalizedReasonText throw FeatureNotSupportedException, which then
                // escapes in place of LockServiceException.
                final String reason = Lang.get( getLocalizedReasonText( lockReason, false ) ); // activity name
                // The common.lock.reason message receives the type display name and the localized
                // activity as its two arguments, in that order.
                throw new LockServiceException( Lang.get( "common.lock.reason", typeDisplayName, reason ) );
            } else {
                // Generic message with one argument: the blocking owner's name, or the N/A text
                // looked up at this moment when there is no blocking info or no owner.
                throw new LockServiceException( Lang.get( "common.lock.not.granted2",
                        (firstBlockingLockInfo != null && firstBlockingLockInfo.getLockOwner() != null)
                        ? firstBlockingLockInfo.getLockOwner().getName() : Lang.get( "common.na" ) ) );
            }
        }
        // Reached only for a non-null result for which notGranted is false. The same instance is
        // returned so the call can wrap the lock request inline.
        return result;
    }

    /**
     * Convenience overload that supplies common.lock.not.granted as the key used when the result
     * is null.
     */
    public static LockResult assertLocked( final LockResult result )
            throws LockServiceException
    {
        return assertLocked( result, "common.lock.not.granted" );
    }

    /**
     * Asserts that all locks of the container are granted. If not, throws the {@linkplain LockServiceException}
     * exception.
     * 
     * @param lock
     *            {@linkplain LockContainer}
     */
    public static LockContainer assertLocked( final LockContainer lock )
            throws LockServiceException
    {
        // The container passes only when every lock in it is granted. lock must not be null, since
        // it is dereferenced directly.
        if ( !lock.areAllGranted() ) {
            // The container is handed to getBlockingActivity as a Lock with no resolver. The
            // message therefore names the first blocker by owner name or reason text, with no
            // inventory lookup.
            throw new LockServiceException( Lang.get( "common.lock.not.granted2", getBlockingActivity( lock, null ) ) );
        }
        // Returns the same container so callers can chain on it.
        return lock;
    }

    /**
     * Builds the text of the activity blocking the lock from the lock owner name and the lock reason key. If none of
     * this information is available, the {@code N/A} is returned.
     * 
     * @param lock
     *            {@linkplain Lock} object (the more information, the better)
     * @return String, the {@code N/A} if all of the aforementioned information is missing
     */
    public static String getBlockingActivity( final Lock lock )
    {
        // Delegates without a resolver, so the text relies only on the owner name and reason
        // carried in the lock itself.
        return getBlockingActivity( lock, null );
    }

    /**
     * This method performs the potentially database-expensive operations so it should not be used along with
     * collections or many objects. It performs the lookup to blocking entity/vid when a resolver is given and uses
     * the lock reason key if available; if none of this information is available, the {@code N/A} is returned.
     * 
     * @param lock
     *            {@linkplain Lock} object (the more information, the better)
     * @param gr
     *            {@linkplain GenericResolver} to obtain the {@linkplain Identifiable} for {@linkplain Lock} blocking
     *            entity
     * @return String, the {@code N/A} if all of the aforementioned information is missing
     */
    public static String getBlockingActivity( final Lock lock, @N final GenericResolver gr )
    {
        // Null, granted and blocker-less locks all yield N/A, so callers need not check the lock
        // state before asking.
        if ( lock == null ) {
            return NA;
        }
        if ( lock.granted() ) {
            return NA;
        }

        // Only the first blocking info is described, as in assertLocked.
        final BlockingLockInfo blockingLockInfo = lock.getFirstBlockingLockInfo();
        if ( blockingLockInfo == null ) {
            return NA;
        }

        // Stays null until one of the sources below produces text, and each later step runs only
        // while it is still null. This fixes the precedence: resolved entity name, then owner
        // name, then short reason text, then N/A.
        String activityName = null;

        // The reason decides the wording. With a reason, the chosen name is slotted into the
        // long-form pattern; without one, the bare name is returned.
        final LOCK_REASON lockReason = blockingLockInfo.getLockReason();
        final LockOwner lockOwner = blockingLockInfo.getLockOwner();
        if ( lockOwner != null ) {
            // The inventory lookup runs only when a resolver is given and the owner carries a vid.
            // The one-argument overload passes no resolver and so never performs it.
            if ( gr != null && lockOwner.getOwnerVid() != null ) {
                // The resolved object is cast to Identifiable, so the resolver must return such an
                // object for this vid or the cast fails. A null lookup result simply leaves
                // activityName unset for the next fallback.
                final Identifiable blockingEntity = (Identifiable) InventoryUtils.get( gr, lockOwner.getOwnerVid() );
                if ( blockingEntity != null ) {
                    if ( lockReason == null ) {
                        activityName = blockingEntity.getName();
                    } else {
                        // For reason RECOVERY_JOB_RUN this formats the
                        // common.lock.reason.activity.recoveryJobRun.long pattern with the
                        // resolved entity's name as its argument. An unmapped reason throws
                        // FeatureNotSupportedException here.
                        activityName = Lang.get( getLocalizedReasonText( lockReason, true ), blockingEntity.getName() );
                    }
                }
            }

            // Falls back to the name stored on the owner when there was no resolver, no vid, or
            // the lookup found nothing.
            if ( activityName == null && lockOwner.getName() != null ) {
                if ( lockReason == null ) {
                    activityName = lockOwner.getName();
                } else {
                    // An owner named "Nightly" with reason BACKUP_JOB_RUN gives Lang.get of
                    // common.lock.reason.activity.backupJobRun.long with "Nightly" as the
                    // argument.
                    activityName = Lang.get( getLocalizedReasonText( lockReason, true ), lockOwner.getName() );
                }
            }
        }

        // a fallback in case no owner name could be resolved
        if ( activityName == null && lockReason != null ) {
            // Without any name, the short title is used alone; FLASH_BOOT, for example, gives the
            // text for common.lock.reason.activity.flashvmBoot. An unmapped reason throws
            // FeatureNotSupportedException here rather than producing N/A.
            activityName = Lang.get( getLocalizedReasonText( lockReason, false ) ); // activity name
        }

        // Reached when there is neither a usable name nor a reason, so such a blocker is reported
        // as N/A.
        if ( activityName == null ) {
            activityName = NA;
        }

        return activityName;
    }

    /**
     * Returns the short localized lock reason of the activity blocking the lock.
     * 
     * @param blockingActivity
     *            {@linkplain Lock} object
     * @return String, the {@code N/A} if no blocking lock reason is available
     */
    public static String getShortBlockingActivity( final Lock blockingActivity )
    {
        // Same guards as getBlockingActivity: null, granted or blocker-less locks give N/A.
        if ( blockingActivity == null ) {
            return NA;
        }
        if ( blockingActivity.granted() ) {
            return NA;
        }

        final BlockingLockInfo blockingLockInfo = blockingActivity.getFirstBlockingLockInfo();
        if ( blockingLockInfo == null ) {
            return NA;
        }

        // Unlike getBlockingActivity, this never consults owner or entity names and shows only the
        // reason's short title. A blocker without a reason keeps this N/A value.
        String activityName = NA;

        final LOCK_REASON lockReason = blockingLockInfo.getLockReason();
        if ( lockReason != null ) {
            // An unmapped reason makes getLocalizedReasonText throw FeatureNotSupportedException
            // instead of falling back to N/A.
            activityName = Lang.get( getLocalizedReasonText( lockReason, false ) ); // activity name
        }

        return activityName;
    }

    /**
     * Check if lock is present -- granted. The method returns false in case an error occurred, i.e.
     * {@code Lock==null}.
     * 
     * @param lock
     *            {@linkplain LockResult}
     * @return boolean, true if the lock is granted
     */
    public static boolean isLocked( final LockResult lock )
    {
        // A null result counts as not locked rather than raising an error. Otherwise the answer is
        // whatever granted reports.
        return lock == null ? false : lock.granted();
    }

    /**
     * Returns the localization key corresponding to a lock reason.
     * 
     * @return {@linkplain String} the localization key
     * @throws FeatureNotSupportedException
     *             if the lock reason has no key
     */
    public static String getLocalizedReasonText( final LOCK_REASON reason, final boolean longText )
    {
        // The flag selects the table. getLocalizedReasonText(RUN, false) returns
        // common.lock.reason.activity.run, while getLocalizedReasonText(RUN, true) returns
        // common.lock.reason.activity.run.long. It returns the key, not the localized text, so
        // callers still pass the result through Lang.get.
        final String localizedReasonText = longText ? LOCK_TO_LONG_TITLE_KEY.get( reason ) : LOCK_TO_TITLE_KEY.get( reason );
        if ( null == localizedReasonText ) {
            // An unmapped reason surfaces at once with its name in the message, never as a null
            // key. Since no throws clause is declared here, FeatureNotSupportedException must be
            // unchecked, and it passes through every caller in this class without being caught.
            throw new FeatureNotSupportedException( "Lock reason unsupported: " + reason );
        }
        return localizedReasonText;
    }

    /**
     * Returns true if obtained locks is blocked by some sort of job
     *
     * @param lockStatus
     * @return boolean
     */
    public static boolean isLockedByJobRun( final LockedStatus lockStatus )
    {
        // True as soon as any recorded reason is one of the eleven job and recovery reasons
        // compared here, and false for an empty reason collection. Reasons such as RUN, MERGE_JOB,
        // BARE_METAL_RECOVERY or REAL_TIME_REPLICATION_JOB_RUN do not count. lockStatus and its
        // reason collection must be non-null, since both are dereferenced directly.
        return lockStatus.getLockReasons().stream().anyMatch( ( i ) ->
            i == BACKUP_JOB_RUN
            || i == BACKUP_COPY_JOB_RUN
            || i == REPLICATION_JOB_RUN
            || i == RECOVERY_JOB_RUN
            || i == RECOVERY_VMS_FROM_TAPE
            || i == RECOVERY_BACKUPS_FROM_TAPE
            || i == REPLICA_FAILOVER_JOB_RUN
            || i == REPLICA_FAILBACK_JOB_RUN
            || i == FLASH_BOOT
            || i == SITE_RECOVERY_ACTION
            || i == GRANULAR_RECOVERY
        );
    }

}
