/*
 * Holds the per-repository size and kind records, which are passed in through the single
 * constructor and read through a getter only.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.backup.core.dto.BackupRepositoryInfo;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class CollectSupportInformationForBackupRepositoriesResponse {
    private List<BackupRepositoryInfo> repositoryInfoList;
}
