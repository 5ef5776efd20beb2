/*
 * Gathers everything a repository resize needs. It holds the cloud and instance whose volumes
 * change, SSH access to the host, and the encryption password. It also holds the signed chunk
 * count and the chunk size, the current capacity and free space, the volume type, and a progress
 * listener. Chained setters let a caller build it in one expression.
 */
package com.company.product.services.backup.volume.call;

import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.util.AwsEc2Cloud;
import com.company.product.services.core.progress.ProgressListener;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Adds (or, with a negative count, removes) volumes of the chunk size to the repository's logical
 * volume. Capacity and free space are the repository's current ones.
 */
@Getter
@Setter
@Accessors(chain = true)
public class ResizeRepositoryRequest {
    private AwsEc2Cloud cloud;
    private Ec2Instance instance;
    private String host;
    private String keyMaterial;
    private String userName;
    private int sshPort;
    private String osPath;
    private boolean encrypted;
    private String encryptionPassword;
    private int chunks;
    private long chunkSize;
    private long capacity;
    private long freeSpace;
    private String volumeType;
    private boolean support64BitAmazonEbsRepository;
    private ProgressListener progressListener;
}
