/*
 * Holds the settings of one replication run in fields with chained Lombok accessors. The program
 * sets them, and the plugin reads the core fields through VmReplicationJob and the rest through
 * the generated getters. One class covers periodic and real-time replication. Beside the
 * realtimeReplication flag sit the retention info, the sync-phase flag, the retry settings, two
 * exclusive locks, a host detector, and the I/O filter daemon and journal service endpoints.
 */
package com.company.product.api.plugin.plugins.vmware.job.replication;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.realtime.replication.RealtimeReplicationService;
import com.company.product.api.plugin.features.realtime.replication.model.RealtimeReplicationRetentionInfo;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.lock.Lock;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.common.TargetHostInfo;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * The VM replication job that the program hands to the VMware plugin.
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
    private VmwareHypervisorHostInfo sourceHostInfo;
    /**
     * replicaHostInfo is a second TargetHostInfo beside this one, and only targetHostInfo is
     * returned through the interface.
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
     * Boxed, so it can stay null, unlike the primitive options around it.
     */
    private Integer blockSize;
    private JobConstants.TRANSPORT_MODE transporterMode;
    private JobConstants.DIFF_TRACKING_MODE diffTrackingMode;
    private JobConstants.DIFF_TRACKING_FALLBACK_ACTION diffTrackingFallbackAction;
    private boolean resetCbt;
    private String formattedJobStartDate;
    private Long bandwidthLimit;
    private boolean skipVmwareToolOudatedCheck;
    private boolean skipCustomUuidGeneration;
    private String timestampFormat;
    private byte[] customState;
    private boolean realtimeReplication;
    private RealtimeReplicationRetentionInfo realtimeReplicationRetentionInfo;
    private boolean syncPhaseOfRealtimeReplication;
    private int retryCount;
    private int retryDelay;
    private Lock replicaExclusiveLock;
    private Lock transporterExclusiveLock;
    private RealtimeReplicationHostInfo ioFilterDaemonHostInfo;
    private RealtimeReplicationService.HostDetector hostDetector;
    private RealtimeReplicationHostInfo journalServiceHostInfo;

    @Override
    public Map<String, String> getVdiskMapping() {
        // Delegates to vmMappingInfo, so vmMappingInfo must be set first or this throws
        // NullPointerException. The map returned is the mapping's own map, not a copy.
        return vmMappingInfo.getVdiskMapping();
    }

    @Override
    public String toString() {
        // Prints only uuid and name, keeping host details, locks, endpoints and customState out.
        return "VmReplicationJobImpl[uuid=" + uuid + ", name=" + name + "]";
    }
}
