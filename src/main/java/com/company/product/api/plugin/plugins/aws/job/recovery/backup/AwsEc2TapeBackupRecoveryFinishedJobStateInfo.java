/*
 * Combines the job framework's finished-state and data-transfer reports and adds the id of the
 * instance that the tape recovery produced.
 */
package com.company.product.api.plugin.plugins.aws.job.recovery.backup;

import com.company.product.api.plugin.features.job.model.progress.DataTransferInfo;
import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;

/**
 * Final report of an EC2 instance recovery from a tape backup, naming the recovered instance.
 */
public interface AwsEc2TapeBackupRecoveryFinishedJobStateInfo extends FinishedJobStateInfo, DataTransferInfo {

    String getRecoveredInstanceId();
}
