/*
 * Holds the collected backups, which are set once through the all-arguments constructor; there is
 * a getter but no setter.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.backup.object.model.BackupObject;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class CollectBackupObjectRemoveListResponse {
    private List<BackupObject> backups;
}
