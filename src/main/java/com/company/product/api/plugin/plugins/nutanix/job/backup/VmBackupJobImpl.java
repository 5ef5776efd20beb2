/*
 * Mutable job object filled through Lombok's chained setters, whose getters satisfy VmBackupJob.
 * Fields beyond the interface, such as the disk selection, transport mode and change-tracking
 * options, can only be read through this class's own getters. toString prints only uuid and name.
 */
package com.company.product.api.plugin.plugins.nutanix.job.backup;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.nutanix.common.NutanixHypervisorHostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * The VM backup job that the program hands to the Nutanix plugin.
 */
@Getter
@Setter
@Accessors(chain = true)
public class VmBackupJobImpl implements VmBackupJob {

    private String uuid;
    private String name;
    private DateTime jobStartDate;
    private TransporterHostInfo sourceTransporter;
    private TransporterHostInfo targetTransporter;
    private int disksToProcess;
    private NutanixHypervisorHostInfo sourceHostInfo;
    private PluginBackupRepository targetBackupRepository;
    private JobObjectInfo sourceVm;
    private byte[] sourceVmMetadata;
    private JobObjectInfo targetBackupObject;
    /**
     * Per-disk true or false selection, as held in VmBackupMappingInfo. This class has no
     * delegating getter for it, unlike the Hyper-V replication job, so callers read the map from
     * this object.
     */
    private VmBackupMappingInfo vmMappingInfo;
    private String lastSavepointUuid;
    private boolean useAppAwareProcessing;
    private boolean ignoreAppAwareProcessingFailure;
    private JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode;
    private boolean encryptData;
    private boolean skipSwap;
    private boolean skipUnusedBlocks;
    private boolean checkSkipUnusedBlocks;
    private boolean profilingEnabled;
    /**
     * Boxed; null means no block size was given.
     */
    private Integer blockSize;
    private JobConstants.TRANSPORT_MODE transporterMode;
    private JobConstants.DIFF_TRACKING_MODE diffTrackingMode;
    private JobConstants.DIFF_TRACKING_FALLBACK_ACTION diffTrackingFallbackAction;
    private boolean resetCbt;
    private String formattedJobStartDate;
    /**
     * A primitive boolean set beside fullBackupMode. Lombok names its getter isFullBackup, which
     * fulfils the interface method.
     */
    private boolean fullBackup;
    private JobConstants.FULL_BACKUP_MODE fullBackupMode;
    private Long bandwidthLimit;
    private String timestampFormat;
    private String customTargetBackupUuid;
    private BackupEncryptionInfo backupEncryptionInfo;
    private byte[] customState;

    @Override
    public String toString() {
        return "VmBackupJobImpl[uuid=" + uuid + ", name=" + name + "]";
    }
}
