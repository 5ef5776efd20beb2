/*
 * Carries the settings of one Hyper-V recovery from tape and implements the same BackupRecoveryJob
 * interface as the repository job. Lombok supplies chained accessors; the only hand-written getter
 * maps the interface's source repository onto the tape data storage field. Beyond the repository
 * job's settings it has flags and an internal identifier used when a savepoint is read across
 * several calls.
 */
package com.company.product.api.plugin.plugins.hyperv.job.recovery.backup;

import com.company.product.api.plugin.features.datastorage.model.PluginBackupDataStorage;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.hyperv.job.common.TargetHostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * The recovery of a Hyper-V VM from a tape backup that the program hands to the Hyper-V plugin; a
 * savepoint may span several cartridges, read one call each.
 */
@Getter
@Setter
@Accessors(chain = true)
public class TapeBackupRecoveryJobImpl implements BackupRecoveryJob {

    private String uuid;
    private String name;
    private String initialAnnotation;
    private DateTime jobStartDate;
    private TransporterHostInfo sourceTransporter;
    private TransporterHostInfo targetTransporter;
    private TransporterHostInfo targetProxyTransporter;
    private int disksToProcess;
    /**
     * Named differently from the interface getter, so Lombok generates getSourceBackupDataStorage
     * and the method below supplies getSourceBackupRepository from the same field.
     */
    private PluginBackupDataStorage sourceBackupDataStorage;
    private TargetHostInfo targetHostInfo;
    private JobObjectInfo sourceBackupObject;
    private JobObjectInfo targetVm;
    /**
     * This flag, the one below and nextSavepoint are plain values set by the caller for each call;
     * nothing in this class checks them against each other.
     */
    private boolean singleRecoveryPoint;
    private boolean lastRecoveryPoint;
    private BackupRecoveryMappingInfo mappingInfo;
    private String targetVmName;
    private String sourceSavepointIdentifier;
    private String internalSourceIdentifier;
    private boolean nextSavepoint;
    private Boolean powerVmOn;
    private Boolean generateMac;
    private JobConstants.RECOVERY_TYPE recoveryType;
    private boolean convertToThinDisk;
    private JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode;
    private boolean encryptData;
    private String formattedJobStartDate;
    private Long bandwidthLimit;
    private boolean profilingEnabled;
    private BackupEncryptionInfo backupEncryptionInfo;
    private byte[] customState;

    /**
     * The tape location the backup is read from.
     */
    @Override
    public PluginBackupDataStorage getSourceBackupRepository() {
        return sourceBackupDataStorage;
    }

    @Override
    public String toString() {
        // Only uuid and name are printed, keeping mappings and state bytes out of logs.
        return "TapeBackupRecoveryJobImpl[uuid=" + uuid + ", name=" + name + "]";
    }
}
