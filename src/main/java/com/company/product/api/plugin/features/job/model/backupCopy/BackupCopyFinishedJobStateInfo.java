/*
 * Combines the finished-state report with data transfer figures, so one object serves as the final
 * report of a copy run and carries the target backup object.
 */
package com.company.product.api.plugin.features.job.model.backupCopy;

import com.company.product.api.plugin.features.job.model.progress.DataTransferInfo;
import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;

/**
 * Final report of a backup copy: the target backup object after the run, holding the copied
 * savepoint.
 */
public interface BackupCopyFinishedJobStateInfo extends FinishedJobStateInfo, DataTransferInfo {

    AbstractPluginBackupObject getBackupObject();
}
