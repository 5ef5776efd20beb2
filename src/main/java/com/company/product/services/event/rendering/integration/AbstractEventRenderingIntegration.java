/*
 * Maps each supported job activity to a JobTypeDescriptor of twelve message keys, mixing fixed
 * keys chosen per activity with keys supplied by a subclass. A subclass implements the interface's
 * describe by choosing its own keyHvType, source, target, disk, snapshot, storage and host keys
 * and delegating to the protected describe here. Any activity without a case raises
 * FeatureNotSupportedException.
 */
package com.company.product.services.event.rendering.integration;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;

public abstract class AbstractEventRenderingIntegration implements EventRenderingIntegration {
    /**
     * Placeholder key for slots that an activity has no value for. NONE uses it for its first five
     * slots and its target slot.
     */
    private static final String NA = "common.na";

    /**
     * The last five descriptor arguments are the same in every case: keyDisk twice, then
     * keySnapshot, keyStorage and keyHost unchanged, so only the first seven vary by activity.
     */
    protected JobTypeDescriptor describe(EventConstants.ACTIVITY activity,
                                         String keyHvType,
                                         String keySourceObject,
                                         String keyTargetObject,
                                         String keyDisk,
                                         String keySnapshot,
                                         String keyStorage,
                                         String keyHost) {
        // Switching on a null activity throws NullPointerException before any case is reached.
        switch (activity) {
            case NONE:
                return new JobTypeDescriptor(
                        NA, NA, NA, NA, NA,
                        keySourceObject, NA, keyDisk, keyDisk,
                        keySnapshot, keyStorage, keyHost);
            case REPLICATION:
                // Where the second key is built by concatenation, keyHvType becomes its prefix.
                // With keyHvType none this gives none.job.type.replication, and a null keyHvType
                // would give null.job.type.replication.
                return new JobTypeDescriptor(
                        "common.replication", keyHvType + ".job.type.replication", "common.replicate",
                        "common.replicating", "common.replicated",
                        keySourceObject, "common.replica", keyDisk, keyDisk,
                        keySnapshot, keyStorage, keyHost);
            case REAL_TIME_REPLICATION:
                return new JobTypeDescriptor(
                        "common.realtime.replication", keyHvType + ".job.type.real.time.replication", "common.replicate",
                        "common.replicating", "common.replicated",
                        keySourceObject, "common.replica", keyDisk, keyDisk,
                        keySnapshot, keyStorage, keyHost);
            case BACKUP:
                return new JobTypeDescriptor(
                        "common.backup", keyHvType + ".job.type.backup", "common.back_up",
                        "common.backingup", "common.backedup",
                        keySourceObject, "common.vm_backup", keyDisk, keyDisk,
                        keySnapshot, keyStorage, keyHost);
            case BACKUP_COPY:
                // Backup copy ignores keySourceObject and keyTargetObject and uses
                // common.vm_backup for both object slots, and its second key is fixed rather than
                // built from keyHvType.
                return new JobTypeDescriptor(
                        "common.copy", "common.job.type.backup.copy", "common.copy",
                        "common.copying", "common.copied",
                        "common.vm_backup", "common.vm_backup", keyDisk, keyDisk,
                        keySnapshot, keyStorage, keyHost);
            case RECOVER_BACKUP:
                // Recovering a backup takes common.vm_backup as its source but uses the caller's
                // target key.
                return new JobTypeDescriptor(
                        "common.recovery_backup", keyHvType + ".job.type.recovery", "common.recover_backup",
                        "common.recovering_backup", "common.recovered_backup",
                        "common.vm_backup", keyTargetObject, keyDisk, keyDisk,
                        keySnapshot, keyStorage, keyHost);
            case RECOVER_BACKUP_FROM_TAPE_TO_REPO:
                // Both tape recoveries share the second key keyHvType + .job.type.recovery.tape,
                // and each repeats one key across the first, third, fourth and fifth slots.
                return new JobTypeDescriptor(
                        "common.recovery_backup_from_tape_to_repo", keyHvType + ".job.type.recovery.tape", "common.recovery_backup_from_tape_to_repo",
                        "common.recovery_backup_from_tape_to_repo", "common.recovery_backup_from_tape_to_repo",
                        keySourceObject, keyTargetObject, keyDisk, keyDisk,
                        keySnapshot, keyStorage, keyHost);
            case RECOVER_BACKUP_FROM_TAPE_TO_VM:
                return new JobTypeDescriptor(
                        "common.recovery_backup_from_tape_to_vm", keyHvType + ".job.type.recovery.tape", "common.recovery_backup_from_tape_to_vm",
                        "common.recovery_backup_from_tape_to_vm", "common.recovery_backup_from_tape_to_vm",
                        keySourceObject, keyTargetObject, keyDisk, keyDisk,
                        keySnapshot, keyStorage, keyHost);
            case RECOVER_VM:
                return new JobTypeDescriptor(
                        "common.recovery_vm", keyHvType + ".job.type.recovery", "common.recover_vm",
                        "common.recovering_vm", "common.recovered_vm",
                        keySourceObject, keyTargetObject, keyDisk, keyDisk,
                        keySnapshot, keyStorage, keyHost);
            case FLASH_BOOT:
                return new JobTypeDescriptor(
                        "common.flashboot", keyHvType + ".job.type.flash.boot", "common.flash_boot",
                        "common.flash_booting", "common.flash_booted",
                        keySourceObject, keyTargetObject, keyDisk, keyDisk,
                        keySnapshot, keyStorage, keyHost);
            case VM_VERIFICATION:
                // Verification and the two log-truncation cases use the NA key in the second slot,
                // so keyHvType has no effect on them.
                return new JobTypeDescriptor(
                        "common.vm_verification", NA, "common.vm_verify",
                        "common.vm_verifying", "common.vm_verified",
                        keySourceObject, keyTargetObject, keyDisk, keyDisk,
                        keySnapshot, keyStorage, keyHost);
            case EXCHANGE_LOG_TRUNCATION:
                return new JobTypeDescriptor(
                        "common.exchange_log_truncation", NA, "common.exchange_log_truncation",
                        "common.exchange_log_truncation", "common.exchange_log_truncation",
                        keySourceObject, keyTargetObject, keyDisk, keyDisk,
                        keySnapshot, keyStorage, keyHost);
            case SQL_LOG_TRUNCATION:
                return new JobTypeDescriptor(
                        "common.sql_log_truncation", NA, "common.sql_log_truncation",
                        "common.sql_log_truncation", "common.sql_log_truncation",
                        keySourceObject, keyTargetObject, keyDisk, keyDisk,
                        keySnapshot, keyStorage, keyHost);
            case SITE_RECOVERY:
                // Site recovery uses a fixed job-type key, as backup copy and file level do.
                return new JobTypeDescriptor(
                        "common.site_recovery", "common.job.type.site.recovery", "common.site_recovery",
                        "common.site_recovery", "common.site_recovery",
                        keySourceObject, keyTargetObject, keyDisk, keyDisk,
                        keySnapshot, keyStorage, keyHost);
            // The two failover activities fall through to one shared descriptor, so they render
            // identically.
            case FAILOVER:
            case REAL_TIME_REPLICA_FAILOVER:
                return new JobTypeDescriptor(
                        "common.failover", keyHvType + ".job.type.replica.failover", "common.failover",
                        "common.failover", "common.failover",
                        keySourceObject, keyTargetObject, keyDisk, keyDisk,
                        keySnapshot, keyStorage, keyHost);
            case FAILBACK:
                return new JobTypeDescriptor(
                        "common.failback", keyHvType + ".job.type.replica.failback", "common.failback",
                        "common.failback", "common.failback",
                        keySourceObject, keyTargetObject, keyDisk, keyDisk,
                        keySnapshot, keyStorage, keyHost);
            case FILE_LEVEL:
                // File-level backup reuses backup's third to seventh keys and differs only in its
                // first two keys.
                return new JobTypeDescriptor(
                        "common.filelevel.backup", "common.job.type.backup.filelevel", "common.back_up",
                        "common.backingup", "common.backedup",
                        keySourceObject, "common.vm_backup", keyDisk, keyDisk,
                        keySnapshot, keyStorage, keyHost);
            default:
                // Any activity without a case above lands here, so a new enum constant needs its
                // own case before it can be described.
                throw new FeatureNotSupportedException("Unsupported job activity type " + activity);
        }
    }
}
