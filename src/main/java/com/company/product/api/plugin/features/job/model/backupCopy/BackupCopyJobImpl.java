/*
 * Implements BackupCopyJob as a mutable bean. Lombok writes a getter and a chained setter for
 * every field, and those getters satisfy the interface, including the is-getters from the boolean
 * fields. customState serves StatefulJob and backupEncryptionInfo serves BackupEncryptionJob.
 */
package com.company.product.api.plugin.features.job.model.backupCopy;

import com.company.product.api.plugin.features.datastorage.model.PluginBackupDataStorage;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * Nothing is set on creation, so every object field starts null, every flag false and
 * disksToProcess zero until the caller fills them through the setters.
 */
@Getter
@Setter
@Accessors(chain = true)
public class BackupCopyJobImpl implements BackupCopyJob {

    private String uuid;
    private String name;
    private DateTime jobStartDate;
    private TransporterHostInfo sourceTransporter;
    private TransporterHostInfo sourceProxyTransporter;
    private TransporterHostInfo targetTransporter;
    private TransporterHostInfo targetProxyTransporter;
    private int disksToProcess;
    private PluginBackupDataStorage sourceBackupDataStorage;
    private JobObjectInfo sourceBackupObject;
    private String sourceSavepointIdentifier;
    private byte[] sourceSavepointMetadata;
    private byte[] sourceVmMetadata;
    private PluginBackupDataStorage targetBackupDataStorage;
    private JobObjectInfo targetBackupObject;
    private String previousTargetSavepointIdentifier;
    private String internalSourceIdentifier;
    private boolean nextSavepoint;
    private JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode;
    private boolean encryptData;
    private boolean fullBackup;
    private JobConstants.FULL_BACKUP_MODE fullBackupMode;
    private boolean profilingEnabled;
    private Long bandwidthLimit;
    private AbstractPluginBackupObject.SOURCE_TYPE sourceType;
    private BackupEncryptionInfo backupEncryptionInfo;
    private String customTargetBackupUuid;
    private byte[] customState;

    @Override
    public String toString() {
        // Prints only identifying fields, and the JobObjectInfo values print through their own
        // toString. The metadata arrays, custom state and encryption info stay out of the string.
        return "BackupCopyJob[uuid=" + uuid + ", name=" + name + ", source=" + sourceBackupObject
                + ", sourceSavepoint=" + sourceSavepointIdentifier + ", target=" + targetBackupObject + "]";
    }
}
