/*
 * Names a BackupRepository to remove, with destroy defaulting to true, on top of the inherited
 * AsyncSupportedRequest state; setters are chainable.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class RemoveBackupRepositoryRequest extends AsyncSupportedRequest {
    private BackupRepository backupRepository;
    private boolean destroy = true;
}
