/*
 * The tape form of AwsEc2BackupRecoveryJob, built the same way through chained setters. The source
 * is a PluginBackupDataStorage instead of a repository. Extra flags and an internal identifier
 * tell each call where it stands among the cartridges of one savepoint.
 */
package com.company.product.api.plugin.plugins.aws.job.recovery.backup;

import com.company.product.api.plugin.features.datastorage.model.PluginBackupDataStorage;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.BackupEncryptionJob;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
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
 * Recovers an EC2 instance from a tape backup; a savepoint may span several cartridges, read one
 * call each.
 */
@Getter
@Setter
@Accessors(chain = true)
public class AwsEc2TapeBackupRecoveryJob implements StatefulJob, BackupEncryptionJob {

    private String uuid;
    private String name;
    private DateTime jobStartDate;
    private TransporterHostInfo sourceTransporter;
    private AwsTransporterHostInfo targetTransporter;
    private int disksToProcess;
    private PluginBackupDataStorage sourceBackupDataStorage;
    private AwsAccountInfo targetHostInfo;
    private JobObjectInfo sourceBackupObject;
    private Ec2InstanceInfo targetVm;
    /**
     * Primitive flags, false until set, that mark a savepoint held in one piece or the final piece
     * of a multi-piece savepoint.
     */
    private boolean singleRecoveryPoint;
    private boolean lastRecoveryPoint;
    private List<NicInfo> networkInterfaces;
    private Map<String, Boolean> volumeMapping;
    private String sourceSavepointIdentifier;
    /**
     * Set separately from sourceSavepointIdentifier; both strings are stored as given.
     */
    private String internalSourceIdentifier;
    /**
     * Primitive, so it is false unless the setter marks it.
     */
    private boolean nextSavepoint;
    private String targetInstanceName;
    private String targetInstanceType;
    private String targetKeyPairName;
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
     * Raw bytes stored as given, as in the other job beans.
     */
    private byte[] customState;

    @Override
    public String toString() {
        // Only the uuid and name are printed.
        return "AwsEc2TapeBackupRecoveryJob[uuid=" + uuid + ", name=" + name + "]";
    }
}
