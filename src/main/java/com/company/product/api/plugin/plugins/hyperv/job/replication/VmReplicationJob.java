/*
 * Read-only view of a Hyper-V VM replication job. It exposes the source host and VM, the target
 * host, the replica VM and the name to give it, and the per-disk target map. StatefulJob supplies
 * the state handling, and VmReplicationJobImpl implements these getters.
 */
package com.company.product.api.plugin.plugins.hyperv.job.replication;

import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.plugins.hyperv.common.HypervHypervisorHostInfo;
import com.company.product.api.plugin.plugins.hyperv.job.common.TargetHostInfo;

import java.util.Map;

/**
 * Replicates a Hyper-V VM to a replica VM on the target host.
 */
public interface VmReplicationJob extends StatefulJob {

    String getInitialAnnotation();

    HypervHypervisorHostInfo getSourceHostInfo();

    JobObjectInfo getSourceVm();

    TargetHostInfo getTargetHostInfo();

    JobObjectInfo getTargetVm();

    String getTargetVmName();

    /**
     * The target of each disk of the source VM.
     */
    Map<String, String> getVdiskMapping();
}
