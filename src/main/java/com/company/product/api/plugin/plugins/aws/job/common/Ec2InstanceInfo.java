/*
 * Specialises JobObjectInfo for EC2, passing the instance id and name to it unchanged.
 */
package com.company.product.api.plugin.plugins.aws.job.common;

import com.company.product.api.plugin.features.job.model.JobObjectInfo;

/**
 * An EC2 instance that a job works on, by its instance id and name.
 */
public class Ec2InstanceInfo extends JobObjectInfo {

    public Ec2InstanceInfo(String instanceId, String name) {
        super(instanceId, name);
    }
}
