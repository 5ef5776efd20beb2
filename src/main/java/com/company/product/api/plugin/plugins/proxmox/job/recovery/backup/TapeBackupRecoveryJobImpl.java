/*
 * A Lombok bean for one restore from tape onto a Proxmox node. Its source is a
 * PluginBackupDataStorage rather than a repository. It reuses the disk, adapter and pool mapping
 * of repository recovery. The flags singleRecoveryPoint, lastRecoveryPoint and nextSavepoint are
 * primitives, so each reads false until the caller sets it for that call.
 */
package com.company.product.api.plugin.plugins.proxmox.job.recovery.backup;

import com.company.product.api.plugin.features.datastorage.model.PluginBackupDataStorage;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.BackupEncryptionJob;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.proxmox.job.common.TargetHostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * The recovery of a Proxmox VM from a tape backup that the program hands to the Proxmox plugin; a
 * savepoint may span several cartridges, read one call each.
 */
@Getter
@Setter
@Accessors(chain = true)
public class TapeBackupRecoveryJobImpl implements StatefulJob, BackupEncryptionJob {

    private String uuid;
    private String name;
    private String initialAnnotation;
    private DateTime jobStartDate;
    private TransporterHostInfo sourceTransporter;
    private TransporterHostInfo targetTransporter;
    private TransporterHostInfo targetProxyTransporter;
    private int disksToProcess;
    private PluginBackupDataStorage sourceBackupDataStorage;
    private TargetHostInfo targetHostInfo;
    private JobObjectInfo sourceBackupObject;
    private JobObjectInfo targetVm;
    /**
     * A caller that forgets to set this, lastRecoveryPoint or nextSavepoint sends false for each,
     * not null.
     */
    private boolean singleRecoveryPoint;
    private boolean lastRecoveryPoint;
    private boolean sourceVmTemplate;
    private BackupRecoveryMappingInfo mappingInfo;
    private String targetVmName;
    private String sourceSavepointIdentifier;
    /**
     * Kept apart from sourceSavepointIdentifier; both are plain Strings, so passing one for the
     * other compiles.
     */
    private String internalSourceIdentifier;
    private boolean nextSavepoint;
    private Boolean powerVmOn;
    private Boolean generateMac;
    private JobConstants.RECOVERY_TYPE recoveryType;
    private boolean convertToThinDisk;
    private JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode;
    /**
     * Unlike the repository recovery job, this one also carries a transport mode and
     * convertToThinDisk.
     */
    private JobConstants.TRANSPORT_MODE transporterMode;
    private boolean encryptData;
    private String formattedJobStartDate;
    private Long bandwidthLimit;
    private boolean profilingEnabled;
    private BackupEncryptionInfo backupEncryptionInfo;
    private byte[] customState;

    @Override
    public String toString() {
        // Limited to uuid and name, so the encryption info and customState never appear in
        // toString output.
        return "TapeBackupRecoveryJobImpl[uuid=" + uuid + ", name=" + name + "]";
    }
}
