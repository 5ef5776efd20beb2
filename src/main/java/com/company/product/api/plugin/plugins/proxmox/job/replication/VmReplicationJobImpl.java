/*
 * A Lombok bean for replicating a Proxmox VM from a source node to a target node with no
 * repository in between. For that reason it carries no encryption info and does not implement
 * BackupEncryptionJob. It holds both targetHostInfo and replicaHostInfo as TargetHostInfo, and its
 * own mapping type for pool, disks and network adapters.
 */
package com.company.product.api.plugin.plugins.proxmox.job.replication;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.proxmox.common.ProxmoxHypervisorHostInfo;
import com.company.product.api.plugin.plugins.proxmox.job.common.TargetHostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * The VM replication job that the program hands to the Proxmox plugin.
 */
@Getter
@Setter
@Accessors(chain = true)
public class VmReplicationJobImpl implements StatefulJob {

    private String uuid;
    private String name;
    private String initialAnnotation;
    private DateTime jobStartDate;
    private TransporterHostInfo sourceTransporter;
    private TransporterHostInfo targetTransporter;
    private ProxmoxHypervisorHostInfo sourceHostInfo;
    /**
     * Shares a type with replicaHostInfo, so swapping the two setters compiles; keep them apart.
     */
    private TargetHostInfo targetHostInfo;
    private TargetHostInfo replicaHostInfo;
    private int disksToProcess;
    private JobObjectInfo sourceVm;
    private String targetVmName;
    private JobObjectInfo targetVm;
    private VmReplicationMappingInfo vmMappingInfo;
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
     * Boxed and null when unset, like bandwidthLimit, unlike the primitive flags above.
     */
    private Integer blockSize;
    private JobConstants.TRANSPORT_MODE transporterMode;
    private JobConstants.DIFF_TRACKING_MODE diffTrackingMode;
    private JobConstants.DIFF_TRACKING_FALLBACK_ACTION diffTrackingFallbackAction;
    private boolean resetCbt;
    private String formattedJobStartDate;
    private Long bandwidthLimit;
    private String timestampFormat;
    private JobConstants.PROXMOX_API_BEHAVIOR apiBehavior;
    /**
     * Held by reference, exactly as the setter receives it.
     */
    private byte[] customState;

    @Override
    public String toString() {
        // Prints only uuid and name, so host logins and customState stay out of toString output.
        return "VmReplicationJobImpl[uuid=" + uuid + ", name=" + name + "]";
    }
}
