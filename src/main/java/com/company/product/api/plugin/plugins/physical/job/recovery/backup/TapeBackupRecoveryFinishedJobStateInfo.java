/*
 * Has the same shape as the disk-based recovery report but is a distinct type. It adds a getter
 * for the recovered VM's identifier to the two inherited report interfaces, and an implementation
 * of one report type does not satisfy the other.
 */
package com.company.product.api.plugin.plugins.physical.job.recovery.backup;

import com.company.product.api.plugin.features.job.model.progress.DataTransferInfo;
import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;

/**
 * Final report of a recovery of a physical machine tape backup to a VM, naming the recovered VM.
 */
public interface TapeBackupRecoveryFinishedJobStateInfo extends FinishedJobStateInfo, DataTransferInfo {

    String getRecoveredVmIdentifier();
}
