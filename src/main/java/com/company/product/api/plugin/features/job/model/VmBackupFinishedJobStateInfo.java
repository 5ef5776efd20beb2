/*
 * Combines the finished-state report with data transfer figures, so one object serves as the final
 * report of a VM backup run and carries the backup object it produced.
 */
package com.company.product.api.plugin.features.job.model;

import com.company.product.api.plugin.features.job.model.progress.DataTransferInfo;
import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;

/**
 * Final report of a VM backup: the backup object as it stands after the run, holding the new
 * savepoint.
 */
public interface VmBackupFinishedJobStateInfo extends FinishedJobStateInfo, DataTransferInfo {

    AbstractPluginBackupObject getBackupObject();
}
