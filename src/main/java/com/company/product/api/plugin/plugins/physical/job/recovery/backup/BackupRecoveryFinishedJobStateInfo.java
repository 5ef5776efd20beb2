/*
 * Adds one getter, for the recovered VM's identifier, to two inherited report interfaces. An
 * implementer must supply it along with every method of both parents.
 */
package com.company.product.api.plugin.plugins.physical.job.recovery.backup;

import com.company.product.api.plugin.features.job.model.progress.DataTransferInfo;
import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;

/**
 * Final report of a recovery of a physical machine backup to a VM, naming the recovered VM.
 */
public interface BackupRecoveryFinishedJobStateInfo extends FinishedJobStateInfo, DataTransferInfo {

    String getRecoveredVmIdentifier();
}
