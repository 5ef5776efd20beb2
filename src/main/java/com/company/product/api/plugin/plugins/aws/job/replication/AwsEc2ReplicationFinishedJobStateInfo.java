/*
 * Describes what a finished EC2 replication reports beyond the common finish and data-transfer
 * details: the AMI made, its replica's uuid, and an array of savepoint uuids.
 */
package com.company.product.api.plugin.plugins.aws.job.replication;

import com.company.product.api.plugin.features.job.model.progress.DataTransferInfo;
import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;

/**
 * Final report of an EC2 instance replication: the AMI made, the replica it belongs to, and the
 * savepoints of the run.
 */
public interface AwsEc2ReplicationFinishedJobStateInfo extends FinishedJobStateInfo, DataTransferInfo {

    String getAmiId();

    String getReplicaUuid();

    String[] getSavepointUuid();
}
