/*
 * A mutable bean of savepoint metadata for an EC2 instance, filled through chained setters. A
 * nested NicMetadata list describes each network interface. Lombok toString prints every field,
 * including the encryption info.
 */
package com.company.product.api.plugin.plugins.aws.job.backup;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * What the program stores with a savepoint of an EC2 instance: its availability zone, security
 * groups and network interfaces, and the job, retention and encryption of the backup.
 */
@Getter
@Setter
@Accessors(chain = true)
@ToString
public class Ec2InstanceMetadata {

    private String availabilityZoneId;
    /**
     * Security group ids are kept in one String here, whereas NicInfo keeps them as a List.
     */
    private String securityGroupIds;
    private List<NicMetadata> nicMetadataList;
    private String jobUuid;
    private String jobName;
    private String jobScheduleName;
    /**
     * Joda DateTime values; they stay null until set.
     */
    private DateTime expired;
    private PluginConstants.SAVEPOINT_PROTECTED_POLICY protectedPolicy;
    /**
     * Boxed Boolean, so it may be null as well as true or false.
     */
    private Boolean useJobRetention;
    private DateTime copied;
    private String migratedByFederatedRepositoryUuid;
    private BackupEncryptionInfo backupEncryptionInfo;

    /**
     * A network interface of the instance: its name and MAC, and the availability zone, VPC, subnet
     * and security groups it was in.
     */
    @Getter
    @Setter
    @Accessors(chain = true)
    @ToString
    public static class NicMetadata {

        /**
         * The nested class is static, so it can be built without an outer instance.
         */
        private String name;
        private String mac;
        private String availabilityZoneId;
        private String vpcId;
        private String subnetId;
        /**
         * Kept in the same single-String form as the outer securityGroupIds.
         */
        private String securityGroupIds;
    }
}
