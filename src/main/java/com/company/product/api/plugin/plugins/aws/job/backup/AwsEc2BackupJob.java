/*
 * Describes an EC2 backup run as a mutable bean whose Lombok setters return this. It names the
 * source account and instance, the transporters on both sides and the target repository. It also
 * holds the options for change tracking, encryption, skipping blocks and full backups. StatefulJob
 * and BackupEncryptionJob are the contracts it meets, and customState holds raw bytes stored with
 * the job.
 */
package com.company.product.api.plugin.plugins.aws.job.backup;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.BackupEncryptionJob;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.Credential;
import com.company.product.api.plugin.plugins.aws.common.Constants;
import com.company.product.api.plugin.plugins.aws.job.common.AwsAccountInfo;
import com.company.product.api.plugin.plugins.aws.job.common.Ec2InstanceInfo;
import com.company.product.api.plugin.plugins.aws.transporter.model.AwsTransporterHostInfo;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * Backs up an EC2 instance into a backup repository, through a transporter on an EC2 instance that
 * the program holds a lock on for the run.
 */
@Getter
@Setter
@Accessors(chain = true)
public class AwsEc2BackupJob implements StatefulJob, BackupEncryptionJob {

    private String uuid;
    private String name;
    private DateTime jobStartDate;
    /**
     * The source side needs the AWS-specific transporter type, while the target side uses the
     * plain TransporterHostInfo.
     */
    private AwsTransporterHostInfo sourceTransporter;
    private TransporterHostInfo targetTransporter;
    /**
     * Primitive, so it starts at 0 until set.
     */
    private int disksToProcess;
    private AwsAccountInfo sourceHostInfo;
    private PluginBackupRepository targetBackupRepository;
    private Ec2InstanceInfo sourceVm;
    /**
     * Raw bytes stored as given, without a copy.
     */
    private byte[] sourceVmMetadata;
    private JobObjectInfo targetBackupObject;
    private Map<String, Boolean> volumeMapping;
    private String lastSavepointUuid;
    private boolean useAppAwareProcessing;
    private boolean ignoreAppAwareProcessingFailure;
    private JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode;
    private JobConstants.DIFF_TRACKING_MODE diffTrackingMode;
    private boolean encryptData;
    private boolean skipSwap;
    private boolean skipUnusedBlocks;
    private boolean checkSkipUnusedBlocks;
    private boolean profilingEnabled;
    /**
     * Boxed, so null means no block size was given.
     */
    private Integer blockSize;
    private Constants.EC2_VOLUME_TYPE temporaryVolumeType;
    /**
     * Kept as text beside jobStartDate; the two are set separately and nothing here keeps them in
     * step.
     */
    private String formattedJobStartDate;
    private boolean fullBackup;
    /**
     * Set independently of fullBackup; the bean does not check that the two agree.
     */
    private JobConstants.FULL_BACKUP_MODE fullBackupMode;
    private Credential credential;
    /**
     * Boxed, so null means no limit was set.
     */
    private Long bandwidthLimit;
    private String timestampFormat;
    private BackupEncryptionInfo backupEncryptionInfo;
    private String customTargetBackupUuid;
    /**
     * Raw bytes reached through the Lombok getter and setter and stored as given.
     */
    private byte[] customState;

    @Override
    public String toString() {
        // Prints only the uuid and name, so toString never exposes the credential, the account
        // keys or the encryption info.
        return "AwsEc2BackupJob[uuid=" + uuid + ", name=" + name + "]";
    }
}
