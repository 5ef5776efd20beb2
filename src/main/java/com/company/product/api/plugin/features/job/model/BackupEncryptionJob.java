/*
 * Implementing jobs expose one BackupEncryptionInfo, as BackupCopyJob does.
 */
package com.company.product.api.plugin.features.job.model;

/**
 * A job that writes or reads encrypted backups.
 */
public interface BackupEncryptionJob extends Job {

    BackupEncryptionInfo getBackupEncryptionInfo();
}
