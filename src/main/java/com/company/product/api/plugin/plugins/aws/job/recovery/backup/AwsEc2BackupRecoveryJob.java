/*
 * Describes an EC2 restore as a mutable chained bean, with the sides swapped compared with
 * AwsEc2BackupJob. The source is a repository reached through a plain transporter, and the target
 * is an AWS account reached through an AwsTransporterHostInfo. It names the savepoint to read and
 * the instance to write, with its network interfaces, type, key pair, power state and the recovery
 * type.
 */
package com.company.product.api.plugin.plugins.aws.job.recovery.backup;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.BackupEncryptionJob;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.aws.job.common.AwsAccountInfo;
import com.company.product.api.plugin.plugins.aws.job.common.Ec2InstanceInfo;
import com.company.product.api.plugin.plugins.aws.job.common.NicInfo;
import com.company.product.api.plugin.plugins.aws.transporter.model.AwsTransporterHostInfo;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * Recovers an EC2 instance from a savepoint of a backup, into a new instance or over an existing
 * one.
 */
@Getter
@Setter
@Accessors(chain = true)
public class AwsEc2BackupRecoveryJob implements StatefulJob, BackupEncryptionJob {

    private String uuid;
    private String name;
    private DateTime jobStartDate;
    private TransporterHostInfo sourceTransporter;
    private AwsTransporterHostInfo targetTransporter;
    private int disksToProcess;
    private PluginBackupRepository sourceBackupRepository;
    /**
     * The AWS account is the target here, whereas AwsEc2BackupJob uses it as the source.
     */
    private AwsAccountInfo targetHostInfo;
    private JobObjectInfo sourceBackupObject;
    private Ec2InstanceInfo targetVm;
    /**
     * One NicInfo per interface of the recovered instance; the list is stored as given.
     */
    private List<NicInfo> networkInterfaces;
    private Map<String, Boolean> volumeMapping;
    private String targetInstanceName;
    private String targetInstanceType;
    private String targetKeyPairName;
    private String sourceSavepointIdentifier;
    /**
     * Boxed Boolean, so it may be null as well as true or false.
     */
    private Boolean powerVmOn;
    private JobConstants.RECOVERY_TYPE recoveryType;
    private JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode;
    private boolean encryptData;
    private boolean convertToMagneticEbsVolume;
    private String formattedJobStartDate;
    private Long bandwidthLimit;
    private boolean profilingEnabled;
    private BackupEncryptionInfo backupEncryptionInfo;
    /**
     * Raw bytes stored as given, as in the backup job.
     */
    private byte[] customState;

    @Override
    public String toString() {
        // Only the uuid and name are printed, which keeps the account and encryption details out
        // of toString.
        return "AwsEc2BackupRecoveryJob[uuid=" + uuid + ", name=" + name + "]";
    }
}
