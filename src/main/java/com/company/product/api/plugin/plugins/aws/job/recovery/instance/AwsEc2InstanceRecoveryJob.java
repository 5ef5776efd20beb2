/*
 * Carries the settings of one EC2 instance recovery as a plain bean. Its Lombok setters return the
 * job itself, so a caller can build it in one chain of calls. It names the source account, the
 * replica and AMI to launch from, and how the new instance is named, typed, networked and started.
 */
package com.company.product.api.plugin.plugins.aws.job.recovery.instance;

import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.plugins.aws.job.common.AwsAccountInfo;
import com.company.product.api.plugin.plugins.aws.job.common.NicInfo;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * Recovers an EC2 instance from its replica: a new instance is launched from an AMI of the
 * replica.
 */
@Getter
@Setter
@Accessors(chain = true)
public class AwsEc2InstanceRecoveryJob implements StatefulJob {

    private String uuid;
    private String name;
    private DateTime jobStartDate;
    private AwsAccountInfo sourceHostInfo;
    private String replicaUuid;
    private String sourceAmiId;
    private List<NicInfo> networkInterfaces;
    private Map<String, Integer> volumeMapping;
    private String targetInstanceName;
    private String targetInstanceType;
    private String targetKeyPairName;
    private String lastSavepointUuid;
    /**
     * Boxed Boolean, so it can be null as well as true or false, unlike the primitive flag below.
     */
    private Boolean powerVmOn;
    private boolean convertToMagneticEbsVolume;
    private String formattedJobStartDate;
    private byte[] customState;

    @Override
    public String toString() {
        return "AwsEc2InstanceRecoveryJob[uuid=" + uuid + ", name=" + name + "]";
    }
}
