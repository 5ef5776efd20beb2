/*
 * Holds the result of creating or updating a backup object: the object together with the
 * savepoints that were not found, set once through the Lombok all-args constructor and read
 * through getters.
 */
package com.company.product.services.backup.object.call;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.savepoint.core.model.Savepoint;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class CreateOrUpdateBackupObjectResponse {
    private BackupObject backupObject;
    private List<Savepoint> notFoundSavepoints;
}
