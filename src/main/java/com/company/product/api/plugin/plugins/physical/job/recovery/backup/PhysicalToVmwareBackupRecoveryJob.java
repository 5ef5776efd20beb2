/*
 * Describes one physical-to-VMware recovery run as a mutable bean: Lombok generates getters and
 * chained setters, and toString is hand-written. The caller sets the source repository and
 * savepoint, the target host, VM sizing, placement and transfer options. Nothing here validates
 * them or checks that numberOfCpus, numberOfCores and memorySize fit together.
 */
package com.company.product.api.plugin.plugins.physical.job.recovery.backup;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.BackupEncryptionJob;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.common.TargetHostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * Recovers a backup of a physical machine to a new VMware VM (or over an existing one), with the
 * CPUs, cores and memory given for it.
 */
@Getter
@Setter
@Accessors(chain = true)
public class PhysicalToVmwareBackupRecoveryJob implements StatefulJob, BackupEncryptionJob {

    private String uuid;
    private String name;
    private String initialAnnotation;
    private DateTime jobStartDate;
    private TransporterHostInfo sourceTransporter;
    private TransporterHostInfo targetTransporter;
    private int disksToProcess;
    private PluginBackupRepository sourceBackupRepository;
    private TargetHostInfo targetHostInfo;
    /**
     * The sizing fields are Integer and Long wrappers, so unset sizing is null rather than 0.
     */
    private Integer numberOfCpus;
    private Integer numberOfCores;
    private Long memorySize;
    private JobObjectInfo sourceBackupObject;
    private JobObjectInfo targetVm;
    private BackupRecoveryMappingInfo mappingInfo;
    private String targetVmName;
    private String sourceSavepointIdentifier;
    /**
     * powerVmOn and generateMac are Boolean wrappers that start as null, and unboxing them while
     * unset throws NullPointerException.
     */
    private Boolean powerVmOn;
    private Boolean generateMac;
    /**
     * The primitive flags default to false and get is-prefixed getters, for example
     * isConvertToThinDisk and isEnabledMultipleChannelsProcessing.
     */
    private boolean convertToThinDisk;
    private JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode;
    private JobConstants.TRANSPORT_MODE transporterMode;
    private boolean encryptData;
    private String formattedJobStartDate;
    private Long bandwidthLimit;
    private boolean profilingEnabled;
    private boolean enabledMultipleChannelsProcessing;
    /**
     * An Integer wrapper, null when unset; nothing here ties it to
     * enabledMultipleChannelsProcessing.
     */
    private Integer channelsPerDisk;
    private BackupEncryptionInfo backupEncryptionInfo;
    private byte[] customState;

    @Override
    public String toString() {
        // Only uuid and name are printed, so the encryption info and customState stay out of the
        // string.
        return "PhysicalToVmwareBackupRecoveryJob[uuid=" + uuid + ", name=" + name + "]";
    }
}
