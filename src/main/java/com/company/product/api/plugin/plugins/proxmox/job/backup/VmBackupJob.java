package com.company.product.api.plugin.plugins.proxmox.job.backup;

import com.company.product.api.plugin.features.job.model.BackupEncryptionJob;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.plugins.proxmox.common.ProxmoxHypervisorHostInfo;

/**
 * Backs up a Proxmox VM into a backup repository: a new savepoint of the target backup object, or
 * a new backup object.
 */
public interface VmBackupJob extends StatefulJob, BackupEncryptionJob {
}
