/*
 * Declares only the source host and the source VM of a replica recovery; the other settings exist
 * only on VmRecoveryJobImpl.
 */
package com.company.product.api.plugin.plugins.vmware.job.recovery.vm;

import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.replication.RealtimeReplicationHostInfo;

/**
 * Recovers a VMware VM from its replica: the replica is reverted to a savepoint (or, for a real-
 * time replica, to a journal point) and becomes the recovered VM.
 */
public interface VmRecoveryJob extends StatefulJob {

    VmwareHypervisorHostInfo getSourceHostInfo();

    JobObjectInfo getSourceVm();
}
