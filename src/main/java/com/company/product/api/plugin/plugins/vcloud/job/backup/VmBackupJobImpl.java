/*
 * Holds every setting of one vCloud backup run as a mutable bean. Lombok generates a getter and a
 * setter for each field, and the setters return this, so a caller builds the job as one chain of
 * set calls. The plugin then reads it through VmBackupJob. Nothing is checked or defaulted here:
 * unset references stay null, unset booleans stay false and disksToProcess stays 0.
 */
package com.company.product.api.plugin.plugins.vcloud.job.backup;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.vcloud.common.VcloudHypervisorHostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * The VM or vApp backup job that the program hands to the vCloud plugin.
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
    private VcloudHypervisorHostInfo sourceHostInfo;
    private PluginBackupRepository targetBackupRepository;
    private JobObjectInfo sourceVm;
    private byte[] sourceVmMetadata;
    /**
     * A Long here, while VcloudPluginSavepoint keeps hwVersion as a String, so moving the value
     * between them needs a conversion.
     */
    private Long hwVersion;
    private JobObjectInfo targetBackupObject;
    private VmBackupMappingInfo vmMappingInfo;
    private VappBackupNetworkInfo vappBackupNetworkInfo;
    private String lastSavepointUuid;
    private boolean useAppAwareProcessing;
    private boolean ignoreAppAwareProcessingFailure;
    private JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode;
    private boolean encryptData;
    private boolean skipSwap;
    private boolean skipUnusedBlocks;
    /**
     * Lombok names this getter getTransporterMode, which does not match the interface, so
     * getTransportMode below returns the same field under the interface's name.
     */
    private JobConstants.TRANSPORT_MODE transporterMode;
    private JobConstants.DIFF_TRACKING_MODE diffTrackingMode;
    private JobConstants.DIFF_TRACKING_FALLBACK_ACTION diffTrackingFallbackAction;
    private boolean resetCbt;
    private String formattedJobStartDate;
    private boolean fullBackup;
    private JobConstants.FULL_BACKUP_MODE fullBackupMode;
    /**
     * An Integer, so it stays null when unset, unlike the primitive flags around it.
     */
    private Integer blockSize;
    private Long bandwidthLimit;
    private boolean skipVmwareToolOudatedCheck;
    private String timestampFormat;
    private BackupEncryptionInfo backupEncryptionInfo;
    private String customTargetBackupUuid;
    private byte[] customState;

    @Override
    public JobConstants.TRANSPORT_MODE getTransportMode() {
        return transporterMode;
    }

    /**
     * Prints only uuid and name, leaving out the byte arrays, the host, transporter and repository
     * objects, and the encryption info.
     */
    @Override
    public String toString() {
        return "VmBackupJobImpl[uuid=" + uuid + ", name=" + name + "]";
    }
}
