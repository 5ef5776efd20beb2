package com.company.product.api.plugin.plugins.nutanix.job.recovery.vm;

import com.company.product.api.plugin.features.job.model.progress.DataTransferInfo;
import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;

/**
 * Final report of a Nutanix VM recovery from a replica.
 */
public interface VmRecoveryFinishedJobStateInfo extends FinishedJobStateInfo, DataTransferInfo {
}
