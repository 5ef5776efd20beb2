/*
 * Immutable result telling whether a full backup is chosen and which full-backup mode applies,
 * with Lombok generating its constructor and accessors.
 */
package com.company.product.services.job.run.processing.service.backupMode.call;

import com.company.product.api.plugin.features.job.JobConstants;

import lombok.Data;

@Data
public class SelectBackupModeResponse {
  private final boolean fullBackup;
  private final JobConstants.FULL_BACKUP_MODE fullBackupMode;
}
