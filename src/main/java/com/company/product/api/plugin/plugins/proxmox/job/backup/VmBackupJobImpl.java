/*
 * Carries every setting of one Proxmox VM backup run as a Lombok bean with chained setters. The
 * caller fills it and the plugin reads it. Its only logic is the paired source VM setter and a
 * short toString. Both source and target have a transporter and a proxy transporter. Boxed fields
 * such as blockSize and bandwidthLimit stay null when unset, while primitive flags default to
 * false and disksToProcess to zero.
 */
package com.company.product.api.plugin.plugins.proxmox.job.backup;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.Credential;
import com.company.product.api.plugin.plugins.proxmox.common.ProxmoxHypervisorHostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * The VM backup job that the program hands to the Proxmox plugin; the credential logs in to the
 * guest for application-aware processing.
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
    private TransporterHostInfo sourceProxyTransporter;
    private TransporterHostInfo targetProxyTransporter;
    private int disksToProcess;
    private ProxmoxHypervisorHostInfo sourceHostInfo;
    private PluginBackupRepository targetBackupRepository;
    private JobObjectInfo sourceVm;
    /**
     * The two-argument setter below assigns this together with sourceVm, so one call keeps the
     * pair in step.
     */
    private boolean sourceVmClustered;
    private byte[] sourceVmMetadata;
    private JobObjectInfo targetBackupObject;
    private VmBackupMappingInfo vmMappingInfo;
    private boolean sourceVmTemplate;
    private String lastSavepointUuid;
    private boolean useAppAwareProcessing;
    private boolean enableAppAwareAgentMode;
    private boolean ignoreAppAwareProcessingFailure;
    private JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode;
    private boolean encryptData;
    private boolean skipSwap;
    private boolean skipUnusedBlocks;
    private boolean checkSkipUnusedBlocks;
    private boolean profilingEnabled;
    /**
     * Null when unset, unlike the primitive flags around it, so readers must tell "not given" from
     * a size.
     */
    private Integer blockSize;
    private JobConstants.DIFF_TRACKING_MODE diffTrackingMode;
    private JobConstants.DIFF_TRACKING_FALLBACK_ACTION diffTrackingFallbackAction;
    private boolean resetCbt;
    private String formattedJobStartDate;
    private boolean fullBackup;
    private JobConstants.FULL_BACKUP_MODE fullBackupMode;
    private Credential credential;
    private Long bandwidthLimit;
    private String timestampFormat;
    private BackupEncryptionInfo backupEncryptionInfo;
    private String customTargetBackupUuid;
    private JobConstants.PROXMOX_API_BEHAVIOR apiBehavior;
    /**
     * The Lombok setter stores the array reference as given, so later changes the caller makes to
     * that array show here.
     */
    private byte[] customState;

    /**
     * The source VM, and whether it belongs to a cluster.
     */
    public VmBackupJobImpl setSourceVm(JobObjectInfo sourceVm, boolean sourceVmClustered) {
        this.sourceVm = sourceVm;
        this.sourceVmClustered = sourceVmClustered;
        return this;
    }

    /**
     * Prints only uuid and name, so the credential, the transporters, the encryption info and the
     * byte arrays never reach log text through toString.
     */
    @Override
    public String toString() {
        return "VmBackupJobImpl[uuid=" + uuid + ", name=" + name + "]";
    }
}
