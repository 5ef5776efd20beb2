/*
 * Declares what the plugin reads for a replication: the source VM, the target host, the target VM
 * or target VM name, and the placement mapping. getVdiskMapping exposes the disk part of that
 * mapping on its own.
 */
package com.company.product.api.plugin.plugins.vmware.job.replication;

import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.realtime.replication.RealtimeReplicationService;
import com.company.product.api.plugin.features.realtime.replication.model.RealtimeReplicationRetentionInfo;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.common.TargetHostInfo;

import java.util.Map;

/**
 * Replicates a VMware VM to a replica VM on the target host; for real-time replication the plugin
 * also sets up the I/O filter and the journal service.
 */
public interface VmReplicationJob extends StatefulJob {

    JobObjectInfo getSourceVm();

    TargetHostInfo getTargetHostInfo();

    JobObjectInfo getTargetVm();

    String getTargetVmName();

    /**
     * In VmReplicationJobImpl, getVdiskMapping returns this mapping's own disk map.
     */
    VmReplicationMappingInfo getVmMappingInfo();

    /**
     * The target of each disk of the source VM.
     */
    Map<String, String> getVdiskMapping();
}
