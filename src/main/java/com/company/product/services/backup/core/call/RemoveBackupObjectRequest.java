/*
 * Describes removing one BackupObject, with destroy defaulting to true and the other flags to
 * false; because removeAction is final, Lombok's constructor requires it and no setter exists.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.request.VolatileObjectAwareRequest;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class RemoveBackupObjectRequest extends VolatileObjectAwareRequest {
    private BackupObject bo;
    private boolean destroy = true;
    private boolean isBulkRemoval = false;
    private boolean ignoreStateChecks = false;
    private final BackupObject.REMOVE_ACTION removeAction;
}
