/*
 * Exposes everything a backup copy run reads. The source and target sides each have a transporter,
 * proxy transporter, data storage and backup object. It also gives the source savepoint with its
 * metadata and the copy options. As a StatefulJob it carries custom state between runs, and as a
 * BackupEncryptionJob it carries encryption info.
 */
package com.company.product.api.plugin.features.job.model.backupCopy;

import com.company.product.api.plugin.features.datastorage.model.PluginBackupDataStorage;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.BackupEncryptionJob;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;

import org.joda.time.DateTime;

/**
 * Copies one savepoint of a backup from a source data storage to a target data storage, into the
 * target backup object or a new one.
 */
public interface BackupCopyJob extends StatefulJob, BackupEncryptionJob {

    String getUuid();

    String getName();

    DateTime getJobStartDate();

    TransporterHostInfo getSourceTransporter();

    TransporterHostInfo getSourceProxyTransporter();

    TransporterHostInfo getTargetTransporter();

    TransporterHostInfo getTargetProxyTransporter();

    int getDisksToProcess();

    PluginBackupDataStorage getSourceBackupDataStorage();

    JobObjectInfo getSourceBackupObject();

    String getSourceSavepointIdentifier();

    /**
     * Savepoint and VM metadata come as raw bytes, and this interface sets no encoding for them.
     */
    byte[] getSourceSavepointMetadata();

    byte[] getSourceVmMetadata();

    PluginBackupDataStorage getTargetBackupDataStorage();

    JobObjectInfo getTargetBackupObject();

    String getPreviousTargetSavepointIdentifier();

    String getInternalSourceIdentifier();

    boolean isNextSavepoint();

    JobConstants.NETWORK_ACCELERATION_MODE getNetworkAccelerationMode();

    boolean isEncryptData();

    boolean isFullBackup();

    JobConstants.FULL_BACKUP_MODE getFullBackupMode();

    boolean isProfilingEnabled();

    /**
     * Boxed Long, so a job may leave the bandwidth limit null.
     */
    Long getBandwidthLimit();

    AbstractPluginBackupObject.SOURCE_TYPE getSourceType();

    String getCustomTargetBackupUuid();
}
