/*
 * Holds the inputs of one volume creation as a mutable bean with getters and chained setters. It
 * has no constructor logic, equals or validation, so unset fields stay null, zero or false.
 */
package com.company.product.services.backup.volume.call;

import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.util.AwsEc2Cloud;
import com.company.product.services.core.progress.ProgressListener;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Creates the EBS volumes of a repository on the transporter's EC2 instance, joins them into one
 * logical volume (encrypted when asked) and mounts it at the OS path. The storage size is split
 * into volumes of the chunk size.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CreateRepositoryVolumesRequest {
    private AwsEc2Cloud cloud;
    private Ec2Instance instance;
    private String host;
    private String keyMaterial;
    private String userName;
    /**
     * A primitive int, so an unset port is 0 rather than null.
     */
    private int sshPort;
    private String osPath;
    private boolean encrypted;
    private String encryptionPassword;
    /**
     * Both sizes are primitive longs and are 0 when not set.
     */
    private long chunkSize;
    private long storageSize;
    private String volumeType;
    private ProgressListener progressListener;
}
