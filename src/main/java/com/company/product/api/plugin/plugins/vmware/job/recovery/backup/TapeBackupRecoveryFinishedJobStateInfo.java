/*
 * Adds the identifier of the VM that a tape recovery produced to the finished-state and
 * data-transfer reports, as a type separate from the non-tape report.
 */
package com.company.product.api.plugin.plugins.vmware.job.recovery.backup;

import com.company.product.api.plugin.features.job.model.progress.DataTransferInfo;
import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;

/**
 * Final report of a VM recovery from a tape backup, naming the recovered VM.
 */
public interface TapeBackupRecoveryFinishedJobStateInfo extends FinishedJobStateInfo, DataTransferInfo {

    String getRecoveredVmIdentifier();
}
