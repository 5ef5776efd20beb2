/*
 * Holds per-day DailyBackupSizeBasicInfoDto entries in children; the primitive hasBackup is false
 * until set.
 */
package com.company.product.api.services.overview.dto;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Backup sizes per day, and whether there is any backup.
 */
@Data
@Accessors(chain = true)
public class BackupSizeStatisticResponse {

    private List<DailyBackupSizeBasicInfoDto> children;

    private boolean hasBackup;
}
