/*
 * Describes one flash-boot run as a mutable bean; Lombok generates getters and chained setters,
 * and only toString is hand-written. It names the source by the backupObjectUuid and savepointUuid
 * strings rather than by JobObjectInfo. Nothing here checks which fields a given run needs.
 */
package com.company.product.api.plugin.plugins.physical.job.recovery.flash;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.BackupEncryptionJob;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.physical.job.recovery.backup.BackupRecoveryMappingInfo;
import com.company.product.api.plugin.plugins.vmware.job.common.TargetHostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * Runs a VMware VM directly from a savepoint of a physical machine backup (flash boot), or
 * destroys such a VM.
 */
@Getter
@Setter
@Accessors(chain = true)
public class PhysicalToVmwareBootJob implements StatefulJob, BackupEncryptionJob {

    private String uuid;
    private String name;
    private String initialAnnotation;
    private DateTime jobStartDate;
    private TransporterHostInfo sourceTransporter;
    private PluginBackupRepository sourceBackupRepository;
    private TargetHostInfo targetHostInfo;
    private Integer numberOfCpus;
    private Integer numberOfCores;
    private Long memorySize;
    private String backupObjectUuid;
    private JobObjectInfo targetVm;
    private BackupRecoveryMappingInfo mappingInfo;
    private String targetVmName;
    private String savepointUuid;
    /**
     * Boolean wrappers that start as null; unboxing an unset value throws NullPointerException.
     */
    private Boolean powerVmOn;
    private Boolean generateMac;
    private JobConstants.RECOVERY_TYPE recoveryType;
    /**
     * A primitive, so it is false unless set; Lombok names its getter isDestroy.
     */
    private boolean destroy;
    private String formattedJobStartDate;
    /**
     * Kept apart from sourceTransporter and may be null; nothing here derives one from the other.
     */
    private TransporterHostInfo proxyTransporter;
    private BackupEncryptionInfo backupEncryptionInfo;
    private byte[] customState;

    @Override
    public String toString() {
        // Only uuid and name are printed, so the encryption info and customState stay out of the
        // string.
        return "PhysicalToVmwareBootJob[uuid=" + uuid + ", name=" + name + "]";
    }
}
