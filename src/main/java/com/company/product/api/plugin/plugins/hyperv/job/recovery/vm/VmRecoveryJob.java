/*
 * Declares what a Hyper-V recovery from a replica exposes beyond a stateful job: the host it logs
 * in to and the VM to recover.
 */
package com.company.product.api.plugin.plugins.hyperv.job.recovery.vm;

import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.plugins.hyperv.common.HypervHypervisorHostInfo;

/**
 * Recovers a Hyper-V VM from its replica, reverted to a savepoint.
 */
public interface VmRecoveryJob extends StatefulJob {

    HypervHypervisorHostInfo getSourceHostInfo();

    JobObjectInfo getSourceVm();
}
