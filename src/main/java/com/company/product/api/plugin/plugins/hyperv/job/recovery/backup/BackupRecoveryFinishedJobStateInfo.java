/*
 * Describes what a finished Hyper-V recovery from a backup reports: the common finish and
 * data-transfer details, plus the identifier of the recovered VM.
 */
package com.company.product.api.plugin.plugins.hyperv.job.recovery.backup;

import com.company.product.api.plugin.features.job.model.progress.DataTransferInfo;
import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;

/**
 * Final report of a Hyper-V VM recovery from a backup, naming the recovered VM.
 */
public interface BackupRecoveryFinishedJobStateInfo extends FinishedJobStateInfo, DataTransferInfo {

    String getRecoveredVmIdentifier();
}
