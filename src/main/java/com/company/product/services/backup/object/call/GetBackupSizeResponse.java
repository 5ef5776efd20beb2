/*
 * Wraps a list of backup size entries for a response; Lombok generates the all-args constructor,
 * getters and setters that return this so calls can be chained.
 */
package com.company.product.services.backup.object.call;

import com.company.product.services.backup.object.dto.BackupSizeInfo;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
@AllArgsConstructor
public class GetBackupSizeResponse {
	private List<BackupSizeInfo> backupSizeInfos;
}
