/*
 * Holds every setting of one VMware backup run as a mutable bean. Lombok generates a getter and a
 * chained setter for each field. Beyond the vCloud variant it carries the template flag,
 * profiling, checkSkipUnusedBlocks and an optional StorageSnapshotInfo. Nothing is checked or
 * defaulted: unset references are null and unset booleans are false.
 */
package com.company.product.api.plugin.plugins.vmware.job.backup;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * The VM backup job that the program hands to the VMware plugin.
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
    /**
     * A primitive, so it reads 0 until set.
     */
    private int disksToProcess;
    private VmwareHypervisorHostInfo sourceHostInfo;
    private PluginBackupRepository targetBackupRepository;
    private JobObjectInfo sourceVm;
    private byte[] sourceVmMetadata;
    /**
     * A Boolean, so null means not set, unlike the primitive vmTemplate in VmMetadata.
     */
    private Boolean template;
    private JobObjectInfo targetBackupObject;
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
     * An Integer, so null when not set.
     */
    private Integer blockSize;
    /**
     * Lombok's getter for this field is getTransporterMode, so getTransportMode below returns it
     * under the interface's name.
     */
    private JobConstants.TRANSPORT_MODE transporterMode;
    private JobConstants.DIFF_TRACKING_MODE diffTrackingMode;
    private JobConstants.DIFF_TRACKING_FALLBACK_ACTION diffTrackingFallbackAction;
    private boolean resetCbt;
    private String formattedJobStartDate;
    private boolean fullBackup;
    private JobConstants.FULL_BACKUP_MODE fullBackupMode;
    private Long bandwidthLimit;
    private boolean skipVmwareToolOudatedCheck;
    /**
     * Stays null unless a StorageSnapshotInfo is set.
     */
    private StorageSnapshotInfo storageSnapshotInfo;
    private String timestampFormat;
    private BackupEncryptionInfo backupEncryptionInfo;
    private String customTargetBackupUuid;
    private byte[] customState;

    @Override
    public JobConstants.TRANSPORT_MODE getTransportMode() {
        return transporterMode;
    }

    /**
     * Prints only uuid and name. The byte arrays, hosts, repository, storage snapshot and
     * encryption info are left out.
     */
    @Override
    public String toString() {
        return "VmBackupJobImpl[uuid=" + uuid + ", name=" + name + "]";
    }
}
