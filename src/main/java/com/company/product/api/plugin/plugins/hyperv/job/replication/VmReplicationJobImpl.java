/*
 * Mutable job object built through Lombok's chained setters, each of which returns this so a
 * caller can fill the whole job in one expression. Most interface getters come straight from the
 * fields. getVdiskMapping is the exception: it reads through vmMappingInfo, so that mapping must
 * be set before the disk map is asked for. The source VM and its cluster flag have a two-argument
 * setter that writes both. toString prints only uuid and name, so the credential and the other
 * fields never appear in its output.
 */
package com.company.product.api.plugin.plugins.hyperv.job.replication;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.Credential;
import com.company.product.api.plugin.plugins.hyperv.common.HypervHypervisorHostInfo;
import com.company.product.api.plugin.plugins.hyperv.job.common.TargetHostInfo;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * The VM replication job that the program hands to the Hyper-V plugin; the credential logs in to
 * the guest for application-aware processing.
 */
@Getter
@Setter
@Accessors(chain = true)
public class VmReplicationJobImpl implements VmReplicationJob {

    private String uuid;
    private String name;
    private String initialAnnotation;
    private DateTime jobStartDate;
    private TransporterHostInfo sourceTransporter;
    private TransporterHostInfo targetTransporter;
    private HypervHypervisorHostInfo sourceHostInfo;
    private TargetHostInfo targetHostInfo;
    private TargetHostInfo replicaHostInfo;
    private int disksToProcess;
    private JobObjectInfo sourceVm;
    private boolean sourceVmClustered;
    private String targetVmName;
    private JobObjectInfo targetVm;
    private VmReplicationMappingInfo vmMappingInfo;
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
     * Boxed, so it stays null until set; the primitive boolean flags default to false instead.
     */
    private Integer blockSize;
    private JobConstants.DIFF_TRACKING_MODE diffTrackingMode;
    private JobConstants.DIFF_TRACKING_FALLBACK_ACTION diffTrackingFallbackAction;
    private boolean resetCbt;
    private String formattedJobStartDate;
    private Credential credential;
    /**
     * Boxed Long, null when no limit was given.
     */
    private Long bandwidthLimit;
    private String timestampFormat;
    /**
     * Opaque bytes; nothing in this class reads or interprets them.
     */
    private byte[] customState;

    /**
     * The source VM, and whether it belongs to a failover cluster.
     */
    public VmReplicationJobImpl setSourceVm(JobObjectInfo sourceVm, boolean sourceVmClustered) {
        // Writing the VM and its cluster flag in one call keeps the two from going out of step. It
        // returns this to match the chained setters.
        this.sourceVm = sourceVm;
        this.sourceVmClustered = sourceVmClustered;
        return this;
    }

    @Override
    public Map<String, String> getVdiskMapping() {
        // Delegates to vmMappingInfo. If that field is still null, this call throws
        // NullPointerException.
        return vmMappingInfo.getVdiskMapping();
    }

    @Override
    public String toString() {
        return "VmReplicationJobImpl[uuid=" + uuid + ", name=" + name + "]";
    }
}
