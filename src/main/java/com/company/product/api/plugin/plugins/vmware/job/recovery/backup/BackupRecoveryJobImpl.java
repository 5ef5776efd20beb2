/*
 * Holds the settings of one backup recovery as plain fields with chained Lombok accessors. The
 * program fills them through setters, and the plugin reads them through the BackupRecoveryJob
 * getters and the extra getters Lombok generates. Nothing is validated, so any field may be null,
 * zero or false if it is never set.
 */
package com.company.product.api.plugin.plugins.vmware.job.recovery.backup;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.common.TargetHostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * The recovery of a VM from a backup repository that the program hands to the VMware plugin.
 */
@Getter
@Setter
@Accessors(chain = true)
public class BackupRecoveryJobImpl implements BackupRecoveryJob {

    private String uuid;
    private String name;
    private String initialAnnotation;
    private DateTime jobStartDate;
    private TransporterHostInfo sourceTransporter;
    private TransporterHostInfo targetTransporter;
    private int disksToProcess;
    /**
     * Lombok's getter returns PluginBackupRepository, which serves as the interface's
     * getSourceBackupRepository because that type can be returned where PluginBackupDataStorage is
     * expected.
     */
    private PluginBackupRepository sourceBackupRepository;
    private TargetHostInfo targetHostInfo;
    private JobObjectInfo sourceBackupObject;
    private JobObjectInfo targetVm;
    private boolean sourceVmTemplate;
    private BackupRecoveryMappingInfo mappingInfo;
    private String targetVmName;
    private String sourceSavepointIdentifier;
    /**
     * Boxed, like generateMac, so it can be null, which the primitive flags here cannot be.
     */
    private Boolean powerVmOn;
    private Boolean generateMac;
    private JobConstants.RECOVERY_TYPE recoveryType;
    private boolean convertToThinDisk;
    private JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode;
    private JobConstants.TRANSPORT_MODE transporterMode;
    private boolean encryptData;
    private String formattedJobStartDate;
    private Long bandwidthLimit;
    private boolean profilingEnabled;
    private boolean enabledMultipleChannelsProcessing;
    private Integer channelsPerDisk;
    private BackupEncryptionInfo backupEncryptionInfo;
    private byte[] customState;

    @Override
    public String toString() {
        // Prints only uuid and name, so host info, encryption info and customState stay out of
        // this output.
        return "BackupRecoveryJobImpl[uuid=" + uuid + ", name=" + name + "]";
    }
}
