/*
 * Result holder with a single BackupObject field in bo, with Lombok-generated accessors and
 * chaining setters.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.backup.object.model.BackupObject;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class AccountBackupObjectResponse {
    /**
     * The backup object as saved, with its savepoints.
     */
    private BackupObject bo;
}
