/*
 * Holds the BackupObjects to remove in bulk; being final, the list is set only through Lombok's
 * generated constructor.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.request.AsyncSupportedRequest;

import java.util.List;

import lombok.Data;

@Data
public class RemoveBulkBackupObjectsRequest extends AsyncSupportedRequest {
    private final List<BackupObject> backupObjects;
}
