/*
 * Carries the settings of one EC2 replication as a plain bean whose Lombok setters return the job,
 * so it can be built in one chain. It names the source and target accounts, the source instance,
 * the name and details of the AMI to make, the volume mapping and the last savepoint uuid. It also
 * holds flags for application-aware processing, a credential and custom state bytes.
 */
package com.company.product.api.plugin.plugins.aws.job.replication;

import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.misc.Credential;
import com.company.product.api.plugin.plugins.aws.job.common.AwsAccountInfo;
import com.company.product.api.plugin.plugins.aws.job.common.Ec2AmiInfo;
import com.company.product.api.plugin.plugins.aws.job.common.Ec2InstanceInfo;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * Replicates an EC2 instance to AMIs in the target account and region.
 */
@Getter
@Setter
@Accessors(chain = true)
public class AwsEc2ReplicationJob implements StatefulJob {

    private String uuid;
    private String name;
    private String initialAnnotation;
    private DateTime jobStartDate;
    private AwsAccountInfo sourceHostInfo;
    private AwsAccountInfo targetHostInfo;
    private Ec2InstanceInfo sourceVm;
    private String targetAmiName;
    private Ec2AmiInfo targetAmi;
    private Map<String, Boolean> volumeMapping;
    private String lastSavepointUuid;
    private boolean useAppAwareProcessing;
    private boolean ignoreAppAwareProcessingFailure;
    private String formattedJobStartDate;
    private Credential credential;
    private String timestampFormat;
    private byte[] customState;

    @Override
    public String toString() {
        // Prints only uuid and name, leaving the accounts, credential and state bytes out of log
        // lines.
        return "AwsEc2ReplicationJob[uuid=" + uuid + ", name=" + name + "]";
    }
}
